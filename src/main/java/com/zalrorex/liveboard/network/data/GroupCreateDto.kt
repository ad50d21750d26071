/*
 * Serializable group-creation payload whose name and contact-ID and email lists all default to
 * null.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class GroupCreateDto(
    val name: String? = null,
    val contactIds: List<String>? = null,
    val contactEmails: List<String>? = null
)
