/*
 * Holds two serializable, reassignable string lists, contacts and emails, each defaulting to empty
 * when missing from input.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class InvitationsDto (
    var contacts: List<String> = listOf(),
    var emails: List<String> = listOf(),
)
