/*
 * Exposes the recording REST endpoints as suspend calls. Each public method builds any request
 * body, calls the matching method of the Retrofit-generated RecordingService, and passes the raw
 * Response to convertResponse inside makeSafeCall. One Retrofit instance from RetrofitClient both
 * creates the service and is handed to every conversion. deleteRecording is the only call that
 * uses the N variants of both helpers, matching its JsonElement payload.
 */
package com.zalrorex.liveboard.network.rest.client

import com.zalrorex.liveboard.network.data.CreateRecordingDto
import com.zalrorex.liveboard.network.data.RecordingDto
import com.zalrorex.liveboard.network.data.UploadUrlDto
import com.zalrorex.liveboard.network.data.UserDto
import com.zalrorex.liveboard.network.rest.ApiResponseV2
import com.zalrorex.liveboard.network.rest.RetrofitClient
import com.zalrorex.liveboard.network.rest.convertResponse
import com.zalrorex.liveboard.network.rest.convertResponseN
import com.zalrorex.liveboard.network.rest.makeSafeCall
import com.zalrorex.liveboard.network.rest.makeSafeCallN

import kotlin.jvm.JvmSuppressWildcards

import kotlinx.serialization.json.JsonElement
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

class RecordingClient {

    /**
     * Kept as a field because convertResponse takes the Retrofit instance as well as the response,
     * not only the service.
     */
    private val retrofit: Retrofit = RetrofitClient.instance
    /**
     * The service proxy is created once per RecordingClient and reused by every method below.
     */
    private val service = retrofit.create(RecordingService::class.java)

    suspend fun getRecordings() = makeSafeCall {
        convertResponse(retrofit, service.getRecordings())
    }

    suspend fun postLocalRecording(recordingData: CreateRecordingDto) = makeSafeCall {
        convertResponse(retrofit, service.postLocalRecording(recordingData))
    }

    suspend fun getUploadUrl(recordingId: String) = makeSafeCall {
        convertResponse(retrofit, service.getUploadUrl(recordingId))
    }

    suspend fun getRecordingFileUrl(recordingId: String) = makeSafeCall {
        convertResponse(retrofit, service.getRecordingFileUrl(recordingId))
    }

    suspend fun postRecordingUploaded(recordingId: String) = makeSafeCall {
        // Produces the body {"uploaded": true}, typed to fit the interface's Map<String, Boolean>
        // parameter.
        val data = hashMapOf("uploaded" to true)
        convertResponse(retrofit, service.postRecordingUploaded(recordingId, data))
    }

    suspend fun changeRecordingName(recordingId: String, newName: String) = makeSafeCall {
        val data = hashMapOf("name" to newName)
        convertResponse(retrofit, service.changeRecordingName(recordingId, data))
    }

    // The server expects the flag as a string value
    suspend fun setRecordingInGroupSharedState(recordingId: String, shared: Boolean) = makeSafeCall {
        // For example, shared = false becomes the body {"shared": "false"}, which fits the
        // interface's Map<String, String> parameter.
        val data = hashMapOf("shared" to shared.toString())
        convertResponse(retrofit, service.setRecordingInGroupSharedState(recordingId, data))
    }

    suspend fun changeRecordingGroup(recordingId: String, groupId: String?) = makeSafeCall {
        // A null groupId stays in the map as a value, which the Map<String, String?> body type of
        // changeRecordingGroup allows.
        val data = hashMapOf("groupId" to groupId)
        convertResponse(retrofit, service.changeRecordingGroup(recordingId, data))
    }

    suspend fun copyRecording(recordingId: String) = makeSafeCall {
        convertResponse(retrofit, service.copyRecording(recordingId))
    }

    suspend fun shareRecordingWith(
        recordingId: String,
        addContactIds: List<String>,
        removeContactIds: List<String>
    ) = makeSafeCall {
        // Both keys are always sent, even when a list is empty. Adding one contact and removing
        // none sends addContactIds with one id and removeContactIds as an empty list.
        val data = mutableMapOf(
            "addContactIds" to addContactIds,
            "removeContactIds" to removeContactIds
        )
        convertResponse(retrofit, service.shareRecordingWithUsers(recordingId, data))
    }

    suspend fun getRecordingSharedUsers(recordingId: String) = makeSafeCall {
        convertResponse(retrofit, service.getRecordingSharedUsers(recordingId))
    }

    /**
     * This is the only call that uses the N helpers, because its response payload is an untyped
     * JsonElement rather than a DTO.
     */
    suspend fun deleteRecording(recordingId: String) = makeSafeCallN {
        convertResponseN(retrofit, service.deleteRecording(recordingId))
    }

    /**
     * Paths are relative to the base URL configured on the shared Retrofit instance. Each method
     * returns the raw Response so the conversion helpers can read the HTTP result along with the
     * ApiResponseV2 body.
     */
    interface RecordingService {

        @GET("recording")
        suspend fun getRecordings(): Response<ApiResponseV2<List<RecordingDto>>>

        @POST("recording")
        suspend fun postLocalRecording(
            @Body recordingData: CreateRecordingDto
        ): Response<ApiResponseV2<RecordingDto>>

        @GET("recording/{id}/uploadUrl")
        suspend fun getUploadUrl(@Path("id") recordingId: String): Response<ApiResponseV2<UploadUrlDto>>

        /**
         * Unlike uploadUrl, this endpoint returns its payload as a bare String rather than a DTO.
         */
        @GET("recording/{id}/url")
        suspend fun getRecordingFileUrl(@Path("id") recordingId: String): Response<ApiResponseV2<String>>

        /**
         * Sent as PUT, even though the client method name says post.
         */
        @PUT("recording/{id}/uploaded")
        suspend fun postRecordingUploaded(
            @Path("id") recordingId: String,
            @Body body: Map<String, Boolean>
        ): Response<ApiResponseV2<RecordingDto>>

        @PUT("recording/{id}/name")
        suspend fun changeRecordingName(
            @Path("id") recordingId: String,
            @Body body: Map<String, String>
        ): Response<ApiResponseV2<RecordingDto>>

        @POST("recording/{id}/share-in-group")
        suspend fun setRecordingInGroupSharedState(
            @Path("id") recordingId: String,
            @Body body: Map<String, String>
        ): Response<ApiResponseV2<RecordingDto>>

        @PUT("recording/{id}/groupId")
        suspend fun changeRecordingGroup(
            @Path("id") recordingId: String,
            @Body body: Map<String, String?>
        ): Response<ApiResponseV2<RecordingDto>>

        @POST("recording/{id}/copy")
        suspend fun copyRecording(
            @Path("id") recordingId: String
        ): Response<ApiResponseV2<RecordingDto>>

        /**
         * Without JvmSuppressWildcards, Kotlin would expose the Java type as Map<String, ? extends
         * List<String>>. Retrofit then could not match that wildcard type to a body converter.
         */
        @JvmSuppressWildcards
        @POST("recording/{id}/share-with-users")
        suspend fun shareRecordingWithUsers(
            @Path("id") recordingId: String,
            @Body body: @JvmSuppressWildcards Map<String, List<String>>
        ): Response<ApiResponseV2<RecordingDto>>

        @GET("recording/{id}/users")
        suspend fun getRecordingSharedUsers(
            @Path("id") recordingId: String
        ): Response<ApiResponseV2<List<UserDto>>>

        /**
         * The payload is read as JsonElement, so any JSON shape the server returns on delete is
         * accepted.
         */
        @DELETE("recording/{id}")
        suspend fun deleteRecording(@Path("id") recordingId: String): Response<ApiResponseV2<JsonElement>>
    }
}
