/*
 * Renames the account by sending the username in a single-entry map and converting the service
 * reply into a Result of AccountDto or CallError.
 */
package com.zalrorex.liveboard.network.rest.client

import com.zalrorex.liveboard.network.data.AccountDto
import com.zalrorex.liveboard.network.rest.CallError
import com.zalrorex.liveboard.network.rest.Result
import com.zalrorex.liveboard.network.rest.convertResponse

internal class ChangeUsername(
    private val username: String,
    private val client: AccountClient,
) {
    suspend operator fun invoke(): Result<AccountDto, CallError> {
        val body = hashMapOf<String, String>()
        // The key sent is "name", not "username".
        body["name"] = username
        return convertResponse(
            client.retrofit, client.service.changeUsername(body)
        )
    }
}
