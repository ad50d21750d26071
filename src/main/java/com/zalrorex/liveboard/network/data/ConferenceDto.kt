/*
 * Serializable conference provider and status, both nullable strings that stay null when absent.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
class ConferenceDto(
    val provider: String? = null,
    val status: String? = null,
)
