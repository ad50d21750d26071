/*
 * Serializable step record whose label, description and image URLs may each be null.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class StepDto(
    val label: String?,
    val description: String?,
    val imageUrls: ImageUrlsDto?,
)
