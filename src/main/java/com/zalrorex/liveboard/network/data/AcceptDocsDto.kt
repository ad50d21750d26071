package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

/**
 * A document (terms, privacy policy) the user still has to accept, in the version the server
 * asks for.
 */
@Serializable
data class AcceptDocsDto(
    val type: String,
    val version: String? = null
)
