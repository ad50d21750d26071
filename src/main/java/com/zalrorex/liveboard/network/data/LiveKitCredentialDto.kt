/*
 * Serializable participant, conference and token values, each null when absent from the input.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class LiveKitCredentialDto(
    val participantId: String? = null,
    val conferenceId: String? = null,
    val token: String? = null
)
