/*
 * Submits a new profile picture URL under the "url" key through the account service and turns the
 * reply into a Result carrying the AccountDto or a CallError.
 */
package com.zalrorex.liveboard.network.rest.client

import com.zalrorex.liveboard.network.data.AccountDto
import com.zalrorex.liveboard.network.rest.CallError
import com.zalrorex.liveboard.network.rest.Result
import com.zalrorex.liveboard.network.rest.convertResponse

internal class ChangeProfilePictureUrl(
    private val url: String,
    private val client: AccountClient,
) {
    suspend operator fun invoke(): Result<AccountDto, CallError> {
        val body = hashMapOf<String, String>()
        body["url"] = url
        return convertResponse(
            client.retrofit, client.service.changeProfilePictureUrl(body)
        )
    }
}
