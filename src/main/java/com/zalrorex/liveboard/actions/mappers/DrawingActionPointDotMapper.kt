/*
 * Converts point dots to and from DTOs by copying the shared fields with copyTo and then the
 * single x, y position.
 */
package com.zalrorex.liveboard.actions.mappers

import com.zalrorex.liveboard.actions.DrawingActionPointDot
import com.zalrorex.liveboard.network.data.actions.DrawingActionPointDotDto

fun DrawingActionPointDotDto.toDrawingActionPointDot(): DrawingActionPointDot {
    return DrawingActionPointDot(deserialized = false).also { dot ->
        this.copyTo(dot)
        dot.x = x
        dot.y = y
    }
}

fun DrawingActionPointDot.toDrawingActionPointDotDto(): DrawingActionPointDotDto {
    return DrawingActionPointDotDto().also { dto ->
        this.copyTo(dto)
        dto.x = x
        dto.y = y
    }
}
