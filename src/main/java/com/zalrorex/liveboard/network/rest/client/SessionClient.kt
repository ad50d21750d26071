/*
 * Wraps the server's session endpoints as suspend functions that each return a typed result. Each
 * public method first builds any request body, such as a small map keyed by the field name the
 * endpoint expects or a DTO. It then calls the Retrofit-generated SessionService and hands the raw
 * Response to convertResponse together with the shared Retrofit instance, all inside makeSafeCall.
 * setOnJoinDrawing is the one method that uses the N variants of these helpers instead.
 * SessionService declares every HTTP route, and its paths are resolved against the base URL of
 * RetrofitClient.instance.
 */
package com.zalrorex.liveboard.network.rest.client

import com.zalrorex.liveboard.network.data.CreateSessionDto
import com.zalrorex.liveboard.network.data.EnableChatDto
import com.zalrorex.liveboard.network.data.ImageCredentialsDto
import com.zalrorex.liveboard.network.data.ParticipantsDto
import com.zalrorex.liveboard.network.data.PublicLinkDto
import com.zalrorex.liveboard.network.data.SessionDto
import com.zalrorex.liveboard.network.data.SessionsDto
import com.zalrorex.liveboard.network.data.ShareBoardOptionsDto
import com.zalrorex.liveboard.network.rest.ApiResponseV2
import com.zalrorex.liveboard.network.rest.CallError
import com.zalrorex.liveboard.network.rest.Result
import com.zalrorex.liveboard.network.rest.ResultN
import com.zalrorex.liveboard.network.rest.RetrofitClient
import com.zalrorex.liveboard.network.rest.convertResponse
import com.zalrorex.liveboard.network.rest.convertResponseN
import com.zalrorex.liveboard.network.rest.makeSafeCall
import com.zalrorex.liveboard.network.rest.makeSafeCallN
import kotlinx.serialization.json.JsonElement
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Holds no per-call state, so one instance can serve every session request; all calls share the
 * same Retrofit instance and service proxy.
 */
class SessionClient {
    /**
     * Kept as a field because convertResponse needs the Retrofit instance alongside each Response,
     * not only the service built from it.
     */
    private val retrofit: Retrofit = RetrofitClient.instance
    /**
     * Must stay below retrofit, because property initializers run top to bottom and this one reads
     * that field.
     */
    private val service: SessionService = retrofit.create(SessionService::class.java)

    suspend fun create(createSessionData: CreateSessionDto): Result<SessionDto, CallError> = makeSafeCall {
        convertResponse(retrofit, service.create(createSessionData))
    }

    /**
     * The code goes into the URL path segment session/code/{code} of a GET request.
     */
    suspend fun getByCode(code: String): Result<SessionDto, CallError> = makeSafeCall {
        convertResponse(retrofit, service.getByCode(
                code
            )
        )
    }

    suspend fun finish(id: String): Result<SessionDto, CallError> = makeSafeCall {
        convertResponse(retrofit, service.finish(
                id
            )
        )
    }

    suspend fun changeThumbnailUrl(id: String, thumbnailUrl: String): Result<SessionDto, CallError> = makeSafeCall {
        // Sends a one-key JSON object, for example {"url": "<thumbnailUrl>"}, as the PUT body.
        val url = HashMap<String, String>()
        url["url"] = thumbnailUrl
        convertResponse(retrofit, service.changeThumbnailUrl(id, url))
    }

    suspend fun changeName(id: String, name: String?): Result<SessionDto, CallError> = makeSafeCall {
        val data = HashMap<String, String>()
        // A null name is sent as an empty string, so the body always carries a non-null "name"
        // value; changeName("a", null) sends {"name": ""}.
        data["name"] = name ?: ""
        convertResponse(retrofit, service.changeName(id, data))
    }


    /**
     * The filename query is "example" plus the extension with a leading dot: "png" gives
     * "example.png", and an empty extension gives just "example". The extension is appended as
     * given, so "png" and ".png" produce different filenames.
     */
    suspend fun getImageCredentials(sessionId: String, imageExtension: String): Result<ImageCredentialsDto, CallError> =
        makeSafeCall { convertResponse(retrofit, service.getImageCredentials(sessionId, "example" + if (imageExtension.isNotEmpty()) ".$imageExtension" else "")) }


    /**
     * Builds the filename exactly as getImageCredentials does, but requests credentials from the
     * thumbnail upload route instead of the image one.
     */
    suspend fun getThumbnailCredentials(
        sessionId: String,
        imageExtension: String
    ): Result<ImageCredentialsDto, CallError> =
        makeSafeCall { convertResponse(retrofit, service.getThumbnailCredentials(sessionId, "example" + if (imageExtension.isNotEmpty()) ".$imageExtension" else "")) }

    /**
     * Invite and remove take the same ParticipantsDto shape and differ only in the route:
     * session/{id}/invite versus session/{id}/invite/remove.
     */
    suspend fun inviteParticipantsToSession(
        sessionId: String,
        inviteData: ParticipantsDto
    ): Result<SessionDto, CallError> = makeSafeCall { convertResponse(retrofit, service.inviteToSession(sessionId, inviteData)) }

    suspend fun removeParticipantsFromSession(
        sessionId: String,
        removeData: ParticipantsDto
    ): Result<SessionDto, CallError> = makeSafeCall { convertResponse(retrofit, service.removeFromSession(sessionId, removeData)) }

    /**
     * The lastSync value is sent as the "lastUpdated" query parameter of GET session, the same
     * path that create POSTs to.
     */
    suspend fun getUpdatedSessions(lastSync: Long): Result<SessionsDto, CallError> = makeSafeCall {
        convertResponse(retrofit, service.getUpdatedSessions(lastSync))
    }

    /**
     * Takes no arguments, so every call fetches the full list of strings from session/deleted.
     */
    suspend fun getDeletedSessions(): Result<List<String>, CallError> = makeSafeCall {
        convertResponse(retrofit, service.getDeletedSessions())
    }

    /**
     * Returns the server's map of string keys to booleans unchanged rather than a SessionDto.
     */
    suspend fun delete(id: String): Result<Map<String, Boolean>, CallError> = makeSafeCall {
        convertResponse(retrofit, service.delete(
                id
            )
        )
    }

    /**
     * Unlike changeName, a null groupId stays null inside the map instead of becoming an empty
     * string.
     */
    suspend fun changeBoardGroup(id: String, groupId: String?): Result<SessionDto, CallError> =
        makeSafeCall { convertResponse(retrofit, service.changeGroupId(id, HashMap<String, String?>().apply { this["groupId"] = groupId })) }

    suspend fun copy(id: String): Result<SessionDto, CallError> = makeSafeCall {
        convertResponse(retrofit, service.copy(id))
    }

    /**
     * share and reShare send the same ShareBoardOptionsDto body; only the route differs (share
     * versus reshare).
     */
    suspend fun share(id: String, options: ShareBoardOptionsDto): Result<SessionDto, CallError> = makeSafeCall {
        convertResponse(retrofit, service.share(
                id,
                options
            )
        )
    }

    suspend fun reShare(sessionId: String, options: ShareBoardOptionsDto): Result<SessionDto, CallError> = makeSafeCall {
        convertResponse(retrofit, service.reshare(
                sessionId,
                options
            )
        )
    }

    suspend fun join(id: String): Result<SessionDto, CallError> = makeSafeCall {
        convertResponse(retrofit, service.join(id))
    }

    /**
     * Wraps the flag in EnableChatDto, so the PUT body has that DTO's shape rather than a plain
     * map.
     */
    suspend fun setChatState(id: String, enable: Boolean): Result<SessionDto, CallError> = makeSafeCall {
        convertResponse(retrofit, service.setChatEnabled(id,
                EnableChatDto(enable)
            )
        )
    }

    suspend fun createPublicLink(id: String): Result<PublicLinkDto, CallError> = makeSafeCall {
        convertResponse(retrofit, service.createPublicLink(id))
    }

    /**
     * This is the only method that uses makeSafeCallN and convertResponseN and returns
     * ResultN<Any, CallError>, because its endpoint declares a JsonElement payload instead of a
     * DTO. The body is {"drawingEnabledOnJoin": enabled}.
     */
    suspend fun setOnJoinDrawing(sessionId: String, enabled: Boolean): ResultN<Any, CallError> = makeSafeCallN { convertResponseN(retrofit, service.setOnJoinDrawing(sessionId, mutableMapOf<String, Boolean>().apply { this["drawingEnabledOnJoin"] = enabled })) }

    /**
     * The body is {"allowParticipantsPageNavigation": enabled}. Unlike setOnJoinDrawing, this
     * endpoint returns a SessionDto through the regular helpers.
     */
    suspend fun changePageNavigationState(sessionId: String, enabled: Boolean): Result<SessionDto, CallError> =
        makeSafeCall { convertResponse(retrofit, service.changePageNavigationState(sessionId, mutableMapOf<String, Boolean>().apply { this["allowParticipantsPageNavigation"] = enabled })) }

    /**
     * Retrofit generates the implementation via retrofit.create. Every method returns
     * Response<ApiResponseV2<T>>, which the outer class's convertResponse unwraps into the payload
     * type T.
     */
    interface SessionService {
        /**
         * Shares the "session" path with getUpdatedSessions; the HTTP method (POST here, GET
         * there) tells them apart.
         */
        @POST("session")
        suspend fun create(@Body createSessionData: CreateSessionDto): Response<ApiResponseV2<SessionDto>>

        @GET("session/code/{code}")
        suspend fun getByCode(@Path("code") code: String): Response<ApiResponseV2<SessionDto>>

        @POST("session/{id}/finish")
        suspend fun finish(@Path("id") id: String): Response<ApiResponseV2<SessionDto>>

        @PUT("session/{id}/thumbnail")
        suspend fun changeThumbnailUrl(@Path("id") id: String, @Body url: Map<String, String>): Response<ApiResponseV2<SessionDto>>

        @PUT("session/{id}/name")
        suspend fun changeName(@Path("id") id: String, @Body name: Map<String, String>): Response<ApiResponseV2<SessionDto>>

        @GET("session/{id}/upload/image/credentials")
        suspend fun getImageCredentials(
            @Path("id") id: String,
            @Query("filename") fileName: String
        ): Response<ApiResponseV2<ImageCredentialsDto>>

        @GET("session/{id}/upload/thumbnail/credentials")
        suspend fun getThumbnailCredentials(
            @Path("id") id: String,
            @Query("filename") fileName: String
        ): Response<ApiResponseV2<ImageCredentialsDto>>

        @POST("session/{id}/invite")
        suspend fun inviteToSession(
            @Path("id") id: String,
            @Body inviteData: ParticipantsDto
        ): Response<ApiResponseV2<SessionDto>>

        @POST("session/{id}/invite/remove")
        suspend fun removeFromSession(
            @Path("id") sessionId: String,
            @Body removeData: ParticipantsDto
        ): Response<ApiResponseV2<SessionDto>>

        /**
         * The query key is "lastUpdated" while the Kotlin parameter is lastSync; renaming the
         * parameter does not change the request.
         */
        @GET("session")
        suspend fun getUpdatedSessions(@Query("lastUpdated") lastSync: Long): Response<ApiResponseV2<SessionsDto>>

        @GET("session/deleted")
        suspend fun getDeletedSessions(): Response<ApiResponseV2<List<String>>>

        @DELETE("session/{id}")
        suspend fun delete(@Path("id") id: String): Response<ApiResponseV2<Map<String, Boolean>>>

        /**
         * The body type allows null values, which lets changeBoardGroup pass a null groupId
         * through.
         */
        @PUT("session/{id}/groupId")
        suspend fun changeGroupId(@Path("id") id: String, @Body body: Map<String, String?>): Response<ApiResponseV2<SessionDto>>

        @POST("session/{id}/copy")
        suspend fun copy(@Path("id") id: String): Response<ApiResponseV2<SessionDto>>

        @POST("session/{id}/share")
        suspend fun share(@Path("id") id: String, @Body options: ShareBoardOptionsDto): Response<ApiResponseV2<SessionDto>>

        @POST("session/{id}/reshare")
        suspend fun reshare(@Path("id") id: String, @Body options: ShareBoardOptionsDto): Response<ApiResponseV2<SessionDto>>

        @POST("session/{id}/join")
        suspend fun join(@Path("id") id: String): Response<ApiResponseV2<SessionDto>>

        @PUT("session/{id}/chat")
        suspend fun setChatEnabled(@Path("id") id: String, @Body chat: EnableChatDto): Response<ApiResponseV2<SessionDto>>

        @POST("session/{id}/publicLink")
        suspend fun createPublicLink(@Path("id") id: String): Response<ApiResponseV2<PublicLinkDto>>

        /**
         * Declares a raw JsonElement payload, so no DTO is decoded for this route;
         * setOnJoinDrawing surfaces it as Any.
         */
        @PUT("session/{id}/drawing-enabled-on-join")
        suspend fun setOnJoinDrawing(@Path("id") id: String, @Body body: Map<String, Boolean>): Response<ApiResponseV2<JsonElement>>

        @PUT("session/{id}/participants-page-navigation")
        suspend fun changePageNavigationState(@Path("id") id: String, @Body body: Map<String, Boolean>): Response<ApiResponseV2<SessionDto>>

    }
}
