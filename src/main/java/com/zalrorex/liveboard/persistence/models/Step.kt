/*
 * Serializable record of one step: title, description and its image URLs.
 */
package com.zalrorex.liveboard.persistence.models

import kotlinx.serialization.Serializable

@Serializable
data class Step(
    val title: String,
    val description: String,
    val imageUrls: ImageUrls
)
