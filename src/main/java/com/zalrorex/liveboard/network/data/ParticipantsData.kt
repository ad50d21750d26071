/*
 * Collects contact IDs and email addresses; both lists start empty and mutable.
 */
package com.zalrorex.liveboard.network.data

class ParticipantsData(
    val contactIds: MutableList<String> = mutableListOf(),
    val emails: MutableList<String> = mutableListOf()
)
