/*
 * Lists contact ids and email addresses, both empty by default.
 */
package com.zalrorex.liveboard.domain.data

class ParticipantsDto(
    val contactIds: List<String> = arrayListOf(),
    val emails: List<String> = arrayListOf(),
)
