/*
 * Carries four required string fields, converted to and from serialized form by
 * kotlinx.serialization.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class PublicLinkJoinDto(
    val id: String,
    val code: String,
    val url: String,
    val sessionId: String,
)
