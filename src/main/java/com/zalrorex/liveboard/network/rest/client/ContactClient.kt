/*
 * Calls two contact endpoints, one listing contacts and one removing a contact from groups, as
 * suspend functions returning Result with CallError. Each method calls the Retrofit proxy built
 * from ContactService and hands the raw Response, with the shared Retrofit instance, to
 * convertResponse inside makeSafeCall.
 */
package com.zalrorex.liveboard.network.rest.client

import com.zalrorex.liveboard.network.data.ContactsDataDto
import com.zalrorex.liveboard.network.rest.ApiResponseV2
import com.zalrorex.liveboard.network.rest.CallError
import com.zalrorex.liveboard.network.rest.Result
import com.zalrorex.liveboard.network.rest.RetrofitClient
import com.zalrorex.liveboard.network.rest.convertResponse
import com.zalrorex.liveboard.network.rest.makeSafeCall
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

class ContactClient {
    /**
     * Kept as a field because convertResponse takes it alongside each response, not only to build
     * the service.
     */
    private val retrofit = RetrofitClient.instance
    private val service: ContactService = retrofit.create(ContactService::class.java)

    suspend fun getContacts(): Result<ContactsDataDto, CallError> = makeSafeCall {
        convertResponse(retrofit, service.getContacts())
    }

    suspend fun removeFromGroups(contactId: String, groupIds: List<String>): Result<Array<String>, CallError> = makeSafeCall {
        // The body is sent as {"groupIds": [...]}; an empty list still sends the key with an empty
        // array.
        val body: MutableMap<String, Array<String>> = HashMap()
        body["groupIds"] = groupIds.toTypedArray()
        convertResponse(retrofit, service.removeFromGroups(contactId, body))
    }

    private interface ContactService {
        @GET("contacts")
        suspend fun getContacts(
        ): Response<ApiResponseV2<ContactsDataDto>>

        @POST("contacts/{id}/groups/remove")
        suspend fun removeFromGroups(
            @Path("id") contactId: String,
            @Body data: Map<String, Array<String>>
        ): Response<ApiResponseV2<Array<String>>>
    }
}
