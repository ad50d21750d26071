/*
 * Fetches path-shape action templates from the REST backend through Retrofit. The service is
 * created once per client from the shared RetrofitClient instance, and each fetch runs the
 * suspending GET inside makeSafeCall, with convertResponse turning the Retrofit Response into a
 * Result of templates or a CallError.
 */
package com.zalrorex.liveboard.network.rest.client

import com.zalrorex.liveboard.network.data.PathDataTemplateDto
import com.zalrorex.liveboard.network.rest.ApiResponseV2
import com.zalrorex.liveboard.network.rest.CallError
import com.zalrorex.liveboard.network.rest.Result
import com.zalrorex.liveboard.network.rest.RetrofitClient
import com.zalrorex.liveboard.network.rest.convertResponse
import com.zalrorex.liveboard.network.rest.makeSafeCall
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.GET

class ToolsClient {
    private val retrofit: Retrofit = RetrofitClient.instance
    private val service = retrofit.create(ActionService::class.java)

    suspend fun fetchPathDataTemplates(): Result<List<PathDataTemplateDto>, CallError> {
        return makeSafeCall {
            convertResponse(retrofit, service.getPathDataTemplates())
        }
    }

    interface ActionService {
        /**
         * The path is relative to the base URL configured on RetrofitClient.instance.
         */
        @GET("session/action-template/path-shape")
        suspend fun getPathDataTemplates(): Response<ApiResponseV2<List<PathDataTemplateDto>>>
    }
}
