package com.zalrorex.liveboard.network.conference

import com.zalrorex.liveboard.network.data.CallResponseDto
import com.zalrorex.liveboard.network.data.LiveKitCredentialDto
import com.zalrorex.liveboard.network.rest.ApiResponseV2
import com.zalrorex.liveboard.network.rest.CallError
import com.zalrorex.liveboard.network.rest.Result
import com.zalrorex.liveboard.network.rest.RetrofitClient
import com.zalrorex.liveboard.network.rest.convertResponse
import com.zalrorex.liveboard.network.rest.makeSafeCall
import kotlinx.serialization.json.JsonObject
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

class ConferenceClient {
    private val retrofit = RetrofitClient.instance

    /**
     * Retrofit Interface for Conference endpoints
     */
    interface ConferenceService {
        // Paths begin with "/", so Retrofit resolves them against the host root and drops any path
        // segment in the base URL.
        @POST("/api/v4/livekit/conference/create")
        suspend fun createLiveKitCall(
            @Body body: Map<String, String>
        ): Response<ApiResponseV2<LiveKitCredentialDto>>

        @GET("/api/v4/livekit/conference/access-token")
        suspend fun joinLiveKitCall(
            @Query("sessionId") sessionId: String
        ): Response<ApiResponseV2<LiveKitCredentialDto>>

        @POST("/api/v4/livekit/conference/start")
        suspend fun startLiveKitCall(
            @Body body: Map<String, String>
        ): Response<ApiResponseV2<JsonObject>>

        @POST("/api/v4/livekit/conference/stop")
        suspend fun stopLiveKitCall(
            @Body body: Map<String, String>
        ): Response<ApiResponseV2<CallResponseDto>>
    }

    /**
     * Property initializers run in declaration order, so this must stay below retrofit or create()
     * would run on an uninitialized value.
     */
    private val service = retrofit.create(ConferenceService::class.java)

    /**
     * Creates a new LiveKit conference/call session.
     *
     * @param sessionId The unique identifier of the session
     * @param mutedOnJoin Whether participants are muted when they join
     * @return Result containing LiveKitCredentialDto, or CallError on failure
     */
    suspend fun createLiveKitVideoConference(
        sessionId: String,
        mutedOnJoin: Boolean
    ): Result<LiveKitCredentialDto, CallError> {
        return makeSafeCall {
            // The body is a Map<String, String>, so mutedOnJoin goes out as the string "true" or
            // "false", not a JSON boolean.
            val response = service.createLiveKitCall(
                mapOf(
                    "sessionId" to sessionId,
                    "mutedOnJoin" to mutedOnJoin.toString()
                )
            )
            convertResponse(retrofit, response)
        }
    }

    /**
     * Starts an existing call session.
     * 
     * @param sessionId The unique identifier of the session to start
     * @return Result containing the response JsonObject, or CallError on failure
     */
    suspend fun startLiveKitConference(
        sessionId: String
    ): Result<JsonObject, CallError> {
        return makeSafeCall {
            // The response payload is left as a raw JsonObject, so callers read its fields
            // themselves.
            val response = service.startLiveKitCall(
                mapOf(
                    "sessionId" to sessionId,
                )
            )
            convertResponse(retrofit, response)
        }
    }

    /**
     * Joins an existing call session using the provided session ID.
     * Gets the access token to join a call
     * @param sessionId The unique identifier of the session to join
     * @return Result containing LiveKitCredentialDto, or CallError on failure
     */
    suspend fun joinLiveKitConference(
        sessionId: String
    ) : Result<LiveKitCredentialDto, CallError>{
        return makeSafeCall {
            // Unlike the other calls, this is a GET, so sessionId travels as a URL query parameter
            // instead of a body.
            val response = service.joinLiveKitCall(
                sessionId = sessionId
            )
            convertResponse(retrofit, response)
        }
    }

    /**
     * Stops the call session for sessionId and returns a CallResponseDto, or CallError on failure.
     */
    suspend fun stopLiveKitConference(
        sessionId: String
    ) : Result<CallResponseDto, CallError>{
        return makeSafeCall {
            val response = service.stopLiveKitCall(
                mapOf("sessionId" to sessionId)
            )
            convertResponse(retrofit, response)
        }
    }
}
