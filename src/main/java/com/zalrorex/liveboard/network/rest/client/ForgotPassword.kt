/*
 * Starts a password reset by posting the email under "email" and converting the service reply into
 * a Result of ResetPasswordResponseDto or CallError.
 */
package com.zalrorex.liveboard.network.rest.client

import com.zalrorex.liveboard.network.data.ResetPasswordResponseDto
import com.zalrorex.liveboard.network.rest.CallError
import com.zalrorex.liveboard.network.rest.Result
import com.zalrorex.liveboard.network.rest.convertResponse

internal class ForgotPassword(
    private val email: String,
    private val client: AccountClient
) {
    suspend operator fun invoke(): Result<ResetPasswordResponseDto, CallError> {
        val body = hashMapOf<String, String>()
        // The email is sent unchanged, and an empty string is not rejected here.
        body["email"] = email
        return convertResponse(
            client.retrofit, client.service.forgotPassword(body)
        )
    }
}
