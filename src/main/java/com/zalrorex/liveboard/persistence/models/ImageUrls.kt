/*
 * Serializable pair of image URLs, one small and one large for Android.
 */
package com.zalrorex.liveboard.persistence.models

import kotlinx.serialization.Serializable

@Serializable
data class ImageUrls(
  val androidSmall: String,
  val androidLarge: String,
)
