/*
 * Serializable success flag with an optional message; absent keys decode as false and null.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordResponseDto(
    var success: Boolean = false,
    var message: String? = null
)
