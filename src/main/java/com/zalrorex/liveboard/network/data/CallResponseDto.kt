/*
 * Serializable call result whose success flag reads false when the field is absent.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class CallResponseDto(
    val success: Boolean = false,
)
