/*
 * Serializable pair of email and password, the payload for signing in.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class SignInDto(
    val email: String,
    val password: String
)
