/*
 * Fetches app-level data from the REST API, namely the client versions supported for Android and
 * the path-shape action templates. Both calls go through a private Retrofit interface built once
 * from the shared RetrofitClient instance. Their responses are converted with convertResponse
 * inside makeSafeCall.
 */
package com.zalrorex.liveboard.network.rest.client

import com.zalrorex.liveboard.network.data.PathDataTemplateDto
import com.zalrorex.liveboard.network.data.SupportedAppVersionDto
import com.zalrorex.liveboard.network.rest.ApiResponseV2
import com.zalrorex.liveboard.network.rest.CallError
import com.zalrorex.liveboard.network.rest.Result
import com.zalrorex.liveboard.network.rest.RetrofitClient
import com.zalrorex.liveboard.network.rest.convertResponse
import com.zalrorex.liveboard.network.rest.makeSafeCall

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

class AppClient {

    private val retrofit = RetrofitClient.instance
    /**
     * The interface is private, so these two methods are the only way to reach its endpoints.
     */
    private val service = retrofit.create(ApiVersionService::class.java)

    //-------------------------------------- Exposed Functions --------------------------------------

    suspend fun getSupportedVersion(): Result<SupportedAppVersionDto, CallError> = makeSafeCall {
        // The client OS is fixed to android, so only this platform's supported versions are
        // requested.
        val response = service.getSupportedVersion("android")
        convertResponse(retrofit, response)
    }

    suspend fun getPathDataTemplates(): Result<List<PathDataTemplateDto>, CallError> = makeSafeCall {
        val response = service.getPathDataTemplates()
        convertResponse(retrofit, response)
    }

    //-------------------------------------- Retrofit Interface --------------------------------------

    private interface ApiVersionService {
        /**
         * Both paths are relative, so they are appended to the base URL's path.
         */
        @GET("client/supported-versions")
        suspend fun getSupportedVersion(@Query("clientOs") os: String): Response<ApiResponseV2<SupportedAppVersionDto>>
        @GET("session/action-template/path-shape")
        suspend fun getPathDataTemplates(): Response<ApiResponseV2<List<PathDataTemplateDto>>>
    }

}
