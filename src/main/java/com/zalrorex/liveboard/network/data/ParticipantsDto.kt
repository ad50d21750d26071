/*
 * Serializable holder for contact id and email lists, each empty when absent from serialized
 * input.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
class ParticipantsDto(
    val contactIds: List<String> = emptyList(),
    val emails: List<String> = emptyList()
)
