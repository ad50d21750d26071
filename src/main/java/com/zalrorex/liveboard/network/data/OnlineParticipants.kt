package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

/**
 * DTO including the list of the online participants.
 */
@Serializable
data class OnlineParticipants(val participants: List<String>)
