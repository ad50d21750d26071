/*
 * Holds a join reply: account data read from JSON key "user", plus access token and session ID.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JoinWithoutAuthResponseDto(
    @SerialName("user") val accountData: AccountDto,
    val accessToken: String,
    val sessionId: String,
)
