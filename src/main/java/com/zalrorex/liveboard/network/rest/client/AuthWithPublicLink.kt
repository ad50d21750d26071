/*
 * Joins through a public link code: it wraps the given display name in a NameDto, sends it with
 * the code through the account service, and converts the reply into a Result.
 */
package com.zalrorex.liveboard.network.rest.client

import com.zalrorex.liveboard.network.data.JoinWithoutAuthResponseDto
import com.zalrorex.liveboard.network.data.NameDto
import com.zalrorex.liveboard.network.rest.CallError
import com.zalrorex.liveboard.network.rest.Result
import com.zalrorex.liveboard.network.rest.convertResponse

internal class AuthWithPublicLink(
    private val name: String,
    private val client: AccountClient,
    private val code: String,
) {
    suspend operator fun invoke():
            Result<JoinWithoutAuthResponseDto, CallError> {
        val dto = NameDto(name = name)
        return convertResponse(
            client.retrofit, client.service.authWithPublicLink(code, dto)
        )
    }
}
