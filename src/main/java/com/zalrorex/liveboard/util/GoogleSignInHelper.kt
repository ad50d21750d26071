/*
 * Runs an OAuth authorization-code sign-in with AppAuth, using endpoints and client ids read from
 * string resources, and publishes a server code in authCode. startAuthorization builds an
 * AuthorizationService and launches the prebuilt request. The activity result becomes a token
 * exchange on that same service, and the "server_code" extra of its response is stored. An
 * exception at either stage shows a sign-in failure toast. The helper must be constructed while
 * the activity can still register for results, since registration happens in a property
 * initializer.
 */
package com.zalrorex.liveboard.util

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.zalrorex.liveboard.R
import kotlinx.coroutines.flow.MutableStateFlow
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenRequest
import java.net.HttpURLConnection
import java.net.URL

class GoogleSignInHelper(private val activity: ComponentActivity) {

    val authCode = MutableStateFlow<String?>(null)

    private val authIntentLauncher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            LogUtils.log(this, "authIntentLauncher")
            // This throws if the result carries no Intent.
            val data = result.data!!
            val response = AuthorizationResponse.fromIntent(data)
            response?.let { authResponse ->
                val tokenRequest = authResponse.createTokenExchangeRequest()
                performTokenRequest(tokenRequest)
            }
            // This is checked independently of the response, so a result holding an error shows a
            // toast. The error itself is not passed on.
            AuthorizationException.fromIntent(result.data)?.let {
                activity.showToast(R.string.error_failed_to_sign_in)
            }
        }

    init {
        LogUtils.log(this, "init")
    }

    private fun initAuthServiceConfig(): AuthorizationServiceConfiguration {
        LogUtils.log(this, "initAuthServiceConfig")
        return AuthorizationServiceConfiguration(
            Uri.parse(activity.getString(R.string.google_auth_url)),
            Uri.parse(activity.getString(R.string.google_token_url))
        )
    }

    private fun initAuthRequestBuilder() : AuthorizationRequest.Builder {
        LogUtils.log(this, "initAuthRequestBuilder")
        return AuthorizationRequest.Builder(
            serviceConfig,
            activity.getString(R.string.android_client_id),
            ResponseTypeValues.CODE,
            Uri.parse(MY_REDIRECT_URI)
        )
    }

    private var authService: AuthorizationService? = null

    /**
     * These initializers run top to bottom, and each reads the field declared just above it.
     * Reordering them would hand an uninitialized value to the builder.
     */
    private val serviceConfig: AuthorizationServiceConfiguration = initAuthServiceConfig()
    private val authRequestBuilder: AuthorizationRequest.Builder = initAuthRequestBuilder()
    private val authRequest: AuthorizationRequest = initAuthRequest()

    fun startAuthorization() {
        LogUtils.log(this, "startAuthorization")
        // A fresh service each start; the token exchange later reuses this same instance.
        // The endpoints are settings pointed at this machine (plain http), which AppAuth's default
        // connection builder refuses.
        authService = AuthorizationService(activity, AppAuthConfiguration.Builder()
            .setConnectionBuilder { uri -> URL(uri.toString()).openConnection() as HttpURLConnection }
            .build())
        val authIntent = authService!!.getAuthorizationRequestIntent(authRequest)
        authIntentLauncher.launch(authIntent)
    }

    private fun initAuthRequest(): AuthorizationRequest {
        LogUtils.log(this, "initAuthRequest")
        // The extra "audience" parameter carries the server client id. The scope asks for
        // identity, email and profile.
        val audience = mapOf("audience" to activity.getString(R.string.server_client_id))
        val builder = authRequestBuilder.setScope("openid email profile")
            .setAdditionalParameters(audience)
        return builder.build()
    }

    private fun performTokenRequest(tokenRequest: TokenRequest) {
        LogUtils.log(this, "performTokenRequest")
        // If startAuthorization has not run, authService is null and no request is made. Otherwise
        // the callback publishes the response's server_code extra, or null when it is absent, into
        // authCode.
        authService?.performTokenRequest(tokenRequest) { response, exception ->
            response?.let {
                authCode.value = it.additionalParameters[KEY_SERVER_CODE]
            }
            if (exception != null) {
                activity.showToast(R.string.error_failed_to_sign_in)
            }
        }
    }

    companion object {
        private const val MY_REDIRECT_URI = "com.zalrorex.liveboard:/oath2redirect"
        private const val KEY_SERVER_CODE = "server_code"
    }
}
