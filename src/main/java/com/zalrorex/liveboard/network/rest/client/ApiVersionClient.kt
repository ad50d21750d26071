/*
 * Fetches the server's required API version, the supported app versions and the tutorial list
 * through one Retrofit service built from the shared RetrofitClient instance. Each public suspend
 * method runs its call inside makeSafeCall and yields a Result of Success or Failure carrying a
 * CallError. The version call checks the raw Response here, while the other two hand their
 * ApiResponseV2-wrapped responses to convertResponse.
 */
package com.zalrorex.liveboard.network.rest.client

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.data.ApiVersionDto
import com.zalrorex.liveboard.domain.data.SupportedAppVersionDto
import com.zalrorex.liveboard.domain.data.TutorialDto
import com.zalrorex.liveboard.network.rest.ApiResponseV2
import com.zalrorex.liveboard.network.rest.CallError
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Result
import com.zalrorex.liveboard.network.rest.RetrofitClient
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.network.rest.convertResponse
import com.zalrorex.liveboard.network.rest.makeSafeCall
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Query

class ApiVersionClient {

    private val retrofit: Retrofit = RetrofitClient.instance
    /**
     * Created once per client from the shared Retrofit instance, so every call uses that
     * instance's base URL and settings.
     */
    private val service: ApiVersionService = retrofit.create(ApiVersionService::class.java)

    suspend fun getRequiredApiVersion(): Result<ApiVersionDto, CallError> {
        return makeSafeCall {
            val response = service.getRequiredApiVersion()
            if (response.isSuccessful) {
                val body = response.body()
                // A 2xx reply with no body still fails, with code -1 and a string resource for the
                // message.
                return@makeSafeCall if (body != null) {
                    Success(body)
                } else {
                    Failure(
                        CallError(
                            -1,
                            null,
                            response.message(),
                            R.string.error_failed_to_get_required_api_version
                        )
                    )
                }
            } else {
                // A non-2xx reply also reports -1, not the HTTP status, and has no string
                // resource.
                Failure(
                    CallError(
                        -1,
                        null,
                        response.message()
                    )
                )
            }
        }
    }

    suspend fun getSupportedVersion(): Result<SupportedAppVersionDto, CallError> {
        return makeSafeCall {
            // The query is always clientOs=android.
            convertResponse(retrofit, service.getSupportedVersion("android"))
        }
    }

    suspend fun getTutorials(): Result<List<TutorialDto>, CallError> {
        return makeSafeCall {
            convertResponse(retrofit, service.getTutorials())
        }
    }

    /**
     * Only the version endpoint returns a bare DTO; the other two come wrapped in ApiResponseV2.
     */
    private interface ApiVersionService {

        @GET("version")
        suspend fun getRequiredApiVersion(): Response<ApiVersionDto>

        @GET("client/supported-versions")
        suspend fun getSupportedVersion(
            @Query("clientOs") os: String,
        ): Response<ApiResponseV2<SupportedAppVersionDto>>

        @GET("tutorials")
        suspend fun getTutorials(): Response<ApiResponseV2<List<TutorialDto>>>
    }
}
