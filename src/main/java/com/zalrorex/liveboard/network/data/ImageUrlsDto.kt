/*
 * Serializable pair of nullable image URLs, small and large, declared without default values.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class ImageUrlsDto(
    val androidSmall: String?,
    val androidLarge: String?,
)
