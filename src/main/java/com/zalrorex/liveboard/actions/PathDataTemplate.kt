/*
 * Serializable path-data string with its width and height, stored under short serial names.
 */
package com.zalrorex.liveboard.actions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PathDataTemplate(
    @SerialName("pd") val pathData: String,
    @SerialName("vbw") val width: Float,
    @SerialName("vbh") val height: Float
)
