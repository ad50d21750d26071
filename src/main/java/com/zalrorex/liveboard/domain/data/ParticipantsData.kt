/*
 * Pairs contact IDs with emails; both lists default to empty, never null.
 */
package com.zalrorex.liveboard.domain.data

data class ParticipantsData(
    val contactIds: List<String> = emptyList(),
    val emails: List<String> = emptyList()
)
