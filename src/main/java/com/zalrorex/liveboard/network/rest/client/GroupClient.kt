/*
 * Calls group endpoints to list, create with invitations, delete, rename and add members, each a
 * suspend function returning Result with CallError. Every method builds its body or parameters,
 * calls the Retrofit proxy made from GroupService, and passes the raw Response with the shared
 * Retrofit instance to convertResponse inside makeSafeCall. Paths starting with a slash resolve
 * from the host root and ignore any path in the base URL, while the delete path resolves against
 * the base URL.
 */
package com.zalrorex.liveboard.network.rest.client

import com.zalrorex.liveboard.network.data.GroupCreateDto
import com.zalrorex.liveboard.network.data.GroupDto
import com.zalrorex.liveboard.network.data.GroupsDataDto
import com.zalrorex.liveboard.network.rest.ApiResponseV2
import com.zalrorex.liveboard.network.rest.CallError
import com.zalrorex.liveboard.network.rest.Result
import com.zalrorex.liveboard.network.rest.RetrofitClient
import com.zalrorex.liveboard.network.rest.convertResponse
import com.zalrorex.liveboard.network.rest.makeSafeCall
import kotlinx.serialization.json.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import kotlin.jvm.JvmSuppressWildcards

class GroupClient {
    private val retrofit = RetrofitClient.instance
    private val service: GroupService = retrofit.create(GroupService::class.java)

    internal suspend fun getGroups(): Result<GroupsDataDto, CallError> = makeSafeCall {
        convertResponse(retrofit, service.getGroups())
    }

    suspend fun createAndInvite(
        groupName: String,
        emails: List<String>,
        contactIds: List<String>
    ): Result<GroupDto, CallError> = makeSafeCall {
        convertResponse(
            retrofit,
            service.createAndInvite(GroupCreateDto(name = groupName, contactIds = contactIds, contactEmails = emails))
        )
    }

    suspend fun delete(groupId: String, deleteBoards: Boolean): Result<JsonObject, CallError> = makeSafeCall {
        // Retrofit writes the Boolean into the query string as deleteBoards=true or
        // deleteBoards=false.
        convertResponse(retrofit, service.delete(groupId, deleteBoards))
    }

    suspend fun rename(groupId: String, groupName: String): Result<GroupDto, CallError> = makeSafeCall {
        val body = mapOf("name" to groupName)
        convertResponse(retrofit, service.rename(groupId, body))
    }

    suspend fun addMembers(groupId: String, contactIds: List<String>, emails: List<String>): Result<GroupDto, CallError> =
        makeSafeCall {
            // The body is sent as {"contactIds": [...], "contactEmails": [...]}, and both keys are
            // present even when a list is empty.
            val body = mapOf("contactIds" to contactIds, "contactEmails" to emails)
            convertResponse(retrofit, service.addMembers(groupId, body))
        }

    private interface GroupService {
        @GET("/api/v4/groups")
        suspend fun getGroups(
        ): Response<ApiResponseV2<GroupsDataDto>>

        @POST("/api/v4/groups")
        suspend fun createAndInvite(
            @Body body: GroupCreateDto
        ): Response<ApiResponseV2<GroupDto>>

        @DELETE("groups/{id}")
        suspend fun delete(
            @Path("id") id: String,
            @Query("deleteBoards") deleteBoards: Boolean
        ): Response<ApiResponseV2<JsonObject>>

        @PUT("/api/v4/groups/{id}")
        suspend fun rename(
            @Path("id") id: String,
            @Body body: Map<String, String>
        ): Response<ApiResponseV2<GroupDto>>

        @POST("/api/v4/groups/{id}/contacts")
        @JvmSuppressWildcards
        suspend fun addMembers(
            @Path("id") id: String,
            @Body body: Map<String, List<String>>
        ): Response<ApiResponseV2<GroupDto>>
    }
}
