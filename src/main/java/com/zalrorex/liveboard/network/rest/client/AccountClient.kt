/*
 * Wraps the account, sign-in, public-link, plan, payment, deletion and feature-tour endpoints of
 * the REST API behind suspend functions that return Result or ResultN values instead of raw
 * Retrofit responses. Each public method builds the body its endpoint expects, either a DTO or a
 * small string map. It then calls the matching AccountService method and hands the Response,
 * together with the shared Retrofit instance, to convertResponse, all inside makeSafeCall. Apart
 * from that Retrofit instance and the service created from it, the class keeps no state and
 * imposes no order on its calls.
 */
package com.zalrorex.liveboard.network.rest.client

import com.android.billingclient.api.Purchase
import com.zalrorex.liveboard.network.data.AccountConfigurationDto
import com.zalrorex.liveboard.network.data.AccountDeleteReasonsDto
import com.zalrorex.liveboard.network.data.AccountDto
import com.zalrorex.liveboard.network.data.FeatureTourListDto
import com.zalrorex.liveboard.network.data.ImageCredentialsDto
import com.zalrorex.liveboard.network.data.JoinWithoutAuthResponseDto
import com.zalrorex.liveboard.network.data.LoginResponseDto
import com.zalrorex.liveboard.network.data.NameDto
import com.zalrorex.liveboard.network.data.PlanDto
import com.zalrorex.liveboard.network.data.PlansDataDto
import com.zalrorex.liveboard.network.data.PublicLinkJoinDto
import com.zalrorex.liveboard.network.data.ResetPasswordResponseDto
import com.zalrorex.liveboard.network.data.SignInDto
import com.zalrorex.liveboard.network.data.SignUpDto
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
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Every public method here follows the same pattern, so a new endpoint needs both a service
 * declaration and a wrapper that picks between the Result and ResultN variants.
 */
class AccountClient {

    /**
     * Internal, so requests only go out through the wrapper methods below, each of which builds the
     * body shape its endpoint expects.
     */
    internal interface AccountService {

        /**
         * In Retrofit a path starting with a slash replaces the base URL's path, so the /api/v4
         * and /api/v3 endpoints are reached from the host root. Relative paths such as
         * auth/sign-in are appended to the base URL's own path, so the two styles can land under
         * different prefixes.
         */
        @POST("/api/v4/auth/sign-up")
        suspend fun signUp(
            @Body credentials: SignUpDto
        ): Response<ApiResponseV2<LoginResponseDto>>

        @POST("auth/sign-in")
        suspend fun signIn(
            @Body credentials: SignInDto
        ): Response<ApiResponseV2<LoginResponseDto>>


        /**
         * The body is a plain map rather than a DTO, which lets the wrapper leave the role key out
         * instead of sending it empty.
         */
        @POST("/api/v4/auth/google/android")
        suspend fun signInWithGoogle(
            @Body code: Map<String, String>
        ): Response<ApiResponseV2<LoginResponseDto>>


        /**
         * Returns the same PublicLinkJoinDto as validatePublicLink below, but through the absolute
         * v4 path, while the other uses a relative path.
         */
        @GET("/api/v4/session/public-link/{code}")
        suspend fun validateSessionCode(
            @Path("code") code: String
        ): Response<ApiResponseV2<PublicLinkJoinDto>>


        @GET("auth/publicLink/{code}")
        suspend fun validatePublicLink(
            @Path("code") code: String
        ): Response<ApiResponseV2<PublicLinkJoinDto>>


        /**
         * Same path as validatePublicLink but as a POST, with the display name sent in the body
         * and the code in the path.
         */
        @POST("auth/publicLink/{code}")
        suspend fun authWithPublicLink(
            @Path("code") code: String,
            @Body name: NameDto
        ): Response<ApiResponseV2<JoinWithoutAuthResponseDto>>


        /**
         * The value type is nullable, although the wrapper always passes a non-null email.
         */
        @POST("auth/password/forgot")
        suspend fun forgotPassword(
            @Body email: Map<String, String?>
        ): Response<ApiResponseV2<ResetPasswordResponseDto>>


        @PUT("me/name")
        suspend fun changeUsername(
            @Body username: Map<String, String?>
        ): Response<ApiResponseV2<AccountDto>>


        @PUT("me/profilePicture")
        suspend fun changeProfilePictureUrl(
            @Body profilePictureUrl: Map<String, String?>
        ): Response<ApiResponseV2<AccountDto>>


        /**
         * The wrapper's single argument becomes the filename query parameter.
         */
        @GET("me/profilePicture/credentials")
        suspend fun getProfilePictureCredentials(
            @Query(value = "filename") fileName: String
        ): Response<ApiResponseV2<ImageCredentialsDto>>

        @GET("me")
        suspend fun getMe(): Response<ApiResponseV2<AccountDto>>


        /**
         * Takes no body; the result is a string-to-boolean map rather than an account DTO.
         */
        @POST("me/email/verification/resend")
        suspend fun resendVerification():
                Response<ApiResponseV2<Map<String, Boolean>>>

        @POST("me/pushNotificationToken")
        suspend fun sendPushNotificationToken(
            @Body pushNotificationToken: Map<String, String?>
        ): Response<ApiResponseV2<AccountDto>>


        @GET("/api/v4/plan/list")
        suspend fun getPlans(): Response<ApiResponseV2<PlansDataDto>>


        @GET("/api/v4/plan/{plan_id}")
        suspend fun getPlanById(
            @Path("plan_id") planId: String,
        ): Response<ApiResponseV2<PlanDto>>


        /**
         * The body keys purchaseToken and productId are filled in by sendPurchasedItem from a Play
         * Billing Purchase.
         */
        @POST("payment/google")
        suspend fun sendPurchasedItem(
            @Body data: Map<String, String>
        ): Response<ApiResponseV2<AccountDto>>

        @POST("payment/google/schedule-downgrade")
        suspend fun sendUpcomingPlanChange(
            @Body data: Map<String, String>
        ): Response<ApiResponseV2<AccountDto>>

        @PUT("me/password")
        suspend fun changePassword(
            @Body passwords: Map<String, String?>
        ): Response<ApiResponseV2<AccountDto>>


        @GET("/api/v3/me/delete/reason")
        suspend fun getDeleteReasons():
                Response<ApiResponseV2<AccountDeleteReasonsDto>>


        @POST("/api/v3/me/delete")
        suspend fun deleteAccount(
            @Body reasons: Map<String, String>
        ):
                Response<ApiResponseV2<Map<String, Boolean>>>


        /**
         * The response is typed as a raw JsonElement, so no DTO shape is imposed; the wrapper goes
         * through the N variants of the helpers.
         */
        @POST("me/terms-and-privacy-consent/update")
        suspend fun sendTermsAcceptance():
                Response<ApiResponseV2<JsonElement>>

        @POST("me/subscription/stop")
        suspend fun stopSubscription():
                Response<ApiResponseV2<AccountDto>>


        @GET("payment/payment-method/default")
        suspend fun getPaymentMethod():
                Response<ApiResponseV2<JsonElement>>


        @GET("/api/v4/feature-tour")
        suspend fun getFeatureTourList():
                Response<ApiResponseV2<FeatureTourListDto>>


        /**
         * Shares its path with the GET above and returns the same list DTO after marking a feature
         * as seen.
         */
        @POST("/api/v4/feature-tour")
        suspend fun sendFeatureTourSeen(
            @Body body: Map<String, String>
        ):
                Response<ApiResponseV2<FeatureTourListDto>>


        @GET("/api/v4/configuration/feature")
        suspend fun getAccountConfigurations():
                Response<ApiResponseV2<AccountConfigurationDto>>
    }


    /**
     * Shared client instance, passed to every convertResponse call alongside the response it
     * produced.
     */
    internal val retrofit: Retrofit = RetrofitClient.instance
    /**
     * Created once per AccountClient from the instance above, so all service calls share that
     * configuration.
     */
    internal val service: AccountService = retrofit.create(AccountService::class.java)


    /**
     * Sends the Google auth code and an optional role. For example, code "abc" with a null role
     * gives the body {code: abc}, and a role of "x" adds role: x.
     */
    suspend fun signInWithGoogle(
        authCode: String,
        role: String?
    ): Result<LoginResponseDto, CallError> {
        return makeSafeCall {
            // The role is only sent when one is given
            val body = mutableMapOf("code" to authCode)
            if (role != null) {
                body["role"] = role
            }
            convertResponse(retrofit, service.signInWithGoogle(body))
        }
    }


    suspend fun signIn(
        email: String,
        password: String
    ): Result<LoginResponseDto, CallError> {
        return makeSafeCall {
            // The two arguments are packed into a SignInDto; no validation happens before the
            // request.
            convertResponse(retrofit, service.signIn(SignInDto(email, password)))
        }
    }


    suspend fun signUp(
        credentials: SignUpDto
    ): Result<LoginResponseDto, CallError> {
        return makeSafeCall {
            // The caller's DTO is sent unchanged as the body.
            convertResponse(retrofit, service.signUp(credentials))
        }
    }


    suspend fun validateSessionCode(
        code: String
    ): Result<PublicLinkJoinDto, CallError> {
        return makeSafeCall {
            convertResponse(
                retrofit,
                service.validateSessionCode(code)
            )
        }
    }


    suspend fun validatePublicLink(
        code: String
    ): Result<PublicLinkJoinDto, CallError> {
        return makeSafeCall {
            convertResponse(
                retrofit,
                service.validatePublicLink(code)
            )
        }
    }


    /**
     * The code goes into the URL path and the name is wrapped in a NameDto body.
     */
    suspend fun authWithPublicLink(
        code: String,
        name: String
    ): Result<JoinWithoutAuthResponseDto, CallError> {
        return makeSafeCall {
            convertResponse(
                retrofit,
                service.authWithPublicLink(code, NameDto(name))
            )
        }
    }

    suspend fun forgotPassword(
        email: String
    ): Result<ResetPasswordResponseDto, CallError> {
        return makeSafeCall {
            convertResponse(
                retrofit,
                service.forgotPassword(mapOf("email" to email))
            )
        }
    }


    suspend fun changeUsername(
        username: String
    ): Result<AccountDto, CallError> {
        return makeSafeCall {
            convertResponse(
                retrofit,
                service.changeUsername(mapOf("name" to username))
            )
        }
    }


    suspend fun changeProfilePictureUrl(
        url: String
    ): Result<AccountDto, CallError> {
        return makeSafeCall {
            convertResponse(
                retrofit,
                service.changeProfilePictureUrl(mapOf("profilePictureUrl" to url))
            )
        }
    }


    /**
     * The argument is sent as the filename query value, e.g. "png" produces ?filename=png on the
     * credentials request.
     */
    suspend fun getProfilePictureCredentials(
        imageExtension: String
    ): Result<ImageCredentialsDto, CallError> {
        return makeSafeCall {
            convertResponse(
                retrofit,
                service.getProfilePictureCredentials(imageExtension)
            )
        }
    }


    suspend fun getMe(): Result<AccountDto, CallError> {
        return makeSafeCall {
            convertResponse(retrofit, service.getMe())
        }
    }


    /**
     * Calls the service's resendVerification endpoint, which takes no body.
     */
    suspend fun sendVerificationCode(): Result<Map<String, Boolean>, CallError> {
        return makeSafeCall {
            convertResponse(retrofit, service.resendVerification())
        }
    }


    suspend fun sendPushNotificationToken(
        token: String
    ): Result<AccountDto, CallError> {
        return makeSafeCall {
            convertResponse(
                retrofit,
                service.sendPushNotificationToken(mapOf("pushNotificationToken" to token))
            )
        }
    }


    suspend fun getPlans(): Result<PlansDataDto, CallError> {
        return makeSafeCall {
            convertResponse(retrofit, service.getPlans())
        }
    }


    suspend fun getPlanById(id: String): Result<PlanDto, CallError> {
        return makeSafeCall {
            convertResponse(retrofit, service.getPlanById(id))
        }
    }


    /**
     * Only the first product of the purchase is reported. When products is empty, productId is
     * sent as an empty string rather than being left out, so the body always carries both keys.
     */
    suspend fun sendPurchasedItem(
        purchase: Purchase
    ): Result<AccountDto, CallError> {
        return makeSafeCall {
            convertResponse(
                retrofit,
                service.sendPurchasedItem(
                    mapOf(
                        "purchaseToken" to purchase.purchaseToken,
                        "productId" to purchase.products.firstOrNull().orEmpty()
                    )
                )
            )
        }
    }


    /**
     * The single id is sent under the key upcomingPlanGoogleId in a one-entry map.
     */
    suspend fun sendUpcomingPlanChange(
        upcomingPlanGoogleId: String
    ): Result<AccountDto, CallError> {
        return makeSafeCall {
            convertResponse(
                retrofit,
                service.sendUpcomingPlanChange(mapOf("upcomingPlanGoogleId" to upcomingPlanGoogleId))
            )
        }
    }

    /**
     * Both values are sent as given; nothing here checks that they match, so any comparison
     * happens on the server.
     */
    suspend fun changePassword(
        password: String,
        repeatedPassword: String
    ): Result<AccountDto, CallError> {
        return makeSafeCall {
            convertResponse(
                retrofit,
                service.changePassword(
                    mapOf(
                        "password" to password,
                        "repeatedPassword" to repeatedPassword
                    )
                )
            )
        }
    }


    /**
     * Read-only; the reasons it returns are what a caller would pass back to deleteAccount as the
     * reason string.
     */
    suspend fun getDeleteReasons(): Result<AccountDeleteReasonsDto, CallError> {
        return makeSafeCall {
            convertResponse(
                retrofit,
                service.getDeleteReasons()
            )
        }
    }


    /**
     * The body map holds only strings, so the flag is sent as "true" or "false". For example,
     * confirmed true with reason "other" sends {confirmed: true, reason: other} with both values
     * as text.
     */
    suspend fun deleteAccount(
        confirmed: Boolean,
        reason: String
    ): Result<Map<String, Boolean>, CallError> {
        return makeSafeCall {
            convertResponse(
                retrofit,
                service.deleteAccount(
                    mapOf(
                        "confirmed" to confirmed.toString(),
                        "reason" to reason
                    )
                )
            )
        }
    }


    /**
     * Uses the N variants because the service returns a raw JsonElement, so the success value is
     * typed only as Any.
     */
    suspend fun sendTermsAcceptance(): ResultN<Any, CallError> {
        return makeSafeCallN {
            convertResponseN(retrofit, service.sendTermsAcceptance())
        }
    }


    suspend fun stopSubscription(): Result<AccountDto, CallError> {
        return makeSafeCall {
            convertResponse(retrofit, service.stopSubscription())
        }
    }


    /**
     * Like sendTermsAcceptance, it goes through makeSafeCallN and convertResponseN because the
     * response is an untyped JsonElement.
     */
    suspend fun getPaymentMethod(): ResultN<Any, CallError> {
        return makeSafeCallN {
            convertResponseN(retrofit, service.getPaymentMethod())
        }
    }


    suspend fun getFeatureTourList(): Result<FeatureTourListDto, CallError> {
        return makeSafeCall {
            convertResponse(retrofit, service.getFeatureTourList())
        }
    }


    /**
     * The version number is turned into text to fit the string map, e.g. version 3 is sent as "3".
     */
    suspend fun sendFeatureTourSeen(
        feature: String,
        version: Int
    ): Result<FeatureTourListDto, CallError> {
        return makeSafeCall {
            convertResponse(
                retrofit,
                service.sendFeatureTourSeen(
                    mapOf(
                        "feature" to feature,
                        "version" to version.toString()
                    )
                )
            )
        }
    }


    suspend fun getAccountConfigurations(): Result<AccountConfigurationDto, CallError> {
        return makeSafeCall {
            convertResponse(retrofit, service.getAccountConfigurations())
        }
    }
}
