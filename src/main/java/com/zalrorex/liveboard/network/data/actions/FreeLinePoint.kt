/*
 * Serializable x/y point of a free line; a coordinate missing from the input decodes as zero.
 */
package com.zalrorex.liveboard.network.data.actions

import kotlinx.serialization.Serializable

@Serializable
data class FreeLinePoint(
    var x: Float = 0F,
    var y: Float = 0F,
)
