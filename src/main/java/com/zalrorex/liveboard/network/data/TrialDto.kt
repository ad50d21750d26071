/*
 * Holds serializable trial status; absent fields decode as not expired with expiresIn zero.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class TrialDto(
    val expired: Boolean = false,
    val expiresIn: Long = 0L
)
