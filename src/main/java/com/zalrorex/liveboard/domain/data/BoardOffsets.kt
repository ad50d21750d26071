/*
 * Six immutable float values: four board edge offsets plus display width and height.
 */
package com.zalrorex.liveboard.domain.data

data class BoardOffsets(
    val leftOffset: Float,
    val topOffset: Float,
    val rightOffset: Float,
    val bottomOffset: Float,
    val displayWidth: Float,
    val displayHeight: Float
)
