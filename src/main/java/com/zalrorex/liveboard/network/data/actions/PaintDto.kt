/*
 * Carries paint settings as strings, each one stored under a short serial name.
 */
package com.zalrorex.liveboard.network.data.actions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode to null, "false" or an empty list.
 */
@Serializable
data class PaintDto(
    @SerialName("sw") val strokeWidth: String? = null,
    @SerialName("ts") val textSize: String? = null,
    @SerialName("a") val alpha: String? = null,
    @SerialName("c") val color: String? = null,
    @SerialName("f") val isFill: String = "false",
    @SerialName("x") val xFerMode: String? = null,
    @SerialName("ft") val fontTypes: List<String> = emptyList(),
)
