/*
 * Converts oval actions to and from DTOs by creating an empty target and filling it through the
 * matching copyTo.
 */
package com.zalrorex.liveboard.actions.mappers

import com.zalrorex.liveboard.actions.DrawingActionOval
import com.zalrorex.liveboard.network.data.actions.DrawingActionOvalDto

fun DrawingActionOval.toDrawingActionOvalDto() : DrawingActionOvalDto {
    return DrawingActionOvalDto().also { copyTo(it) }
}

fun DrawingActionOvalDto.toDrawingActionOval() : DrawingActionOval {
    return DrawingActionOval(deserialized = false).also { copyTo(it) }
}
