/*
 * Serializable login reply holding account data and an access token, both required to decode.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginResponseDto(
    @SerialName("user")
    val accountData: AccountDto,
    val accessToken: String
)
