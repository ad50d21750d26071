/*
 * Requests a password change by sending both entered passwords in one String map and converting
 * the service reply into a Result that holds the updated AccountDto or a CallError.
 */
package com.zalrorex.liveboard.network.rest.client

import com.zalrorex.liveboard.network.data.AccountDto
import com.zalrorex.liveboard.network.rest.CallError
import com.zalrorex.liveboard.network.rest.Result
import com.zalrorex.liveboard.network.rest.convertResponse

internal class ChangePassword(
    private val password: String,
    private val repeatedPassword: String,
    private val client: AccountClient,
) {
    suspend operator fun invoke(): Result<AccountDto, CallError> {
        val body = hashMapOf<String, String>()
        // Both values are sent as given, and no comparison between them happens here.
        body["password"] = password
        body["repeatedPassword"] = repeatedPassword
        return convertResponse(
            client.retrofit, client.service.changePassword(body)
        )
    }
}
