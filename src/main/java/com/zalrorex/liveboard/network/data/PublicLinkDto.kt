/*
 * Serializable wrapper around one url string, declared var so it can be reassigned.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class PublicLinkDto(
    var url: String
)
