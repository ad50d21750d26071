/*
 * Asks the service to delete the account by sending the confirmation and the reason as strings,
 * and yields a Result holding a String-to-Boolean map or a CallError.
 */
package com.zalrorex.liveboard.network.rest.client

import com.zalrorex.liveboard.network.rest.CallError
import com.zalrorex.liveboard.network.rest.Result
import com.zalrorex.liveboard.network.rest.convertResponse

internal class DeleteAccount(
    private val confirmed: Boolean,
    private val reason: String,
    private val client: AccountClient,
) {
    suspend operator fun invoke():
            Result<Map<String, Boolean>, CallError> {
        val body = hashMapOf<String, String>()
        // The body map holds only Strings, so the flag is sent as "true" or "false".
        body["confirmation"] = confirmed.toString()
        body["reason"] = reason
        return convertResponse(
            client.retrofit, client.service.deleteAccount(body)
        )
    }
}
