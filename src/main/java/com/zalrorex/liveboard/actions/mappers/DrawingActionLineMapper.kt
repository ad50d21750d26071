/*
 * Maps line actions to and from DTOs. The arrow subtype gets its own target class, and the rest
 * become plain lines. Each object is created empty, then filled by a copyTo that copies the shared
 * drawing fields and then the two endpoints.
 */
package com.zalrorex.liveboard.actions.mappers

import com.zalrorex.liveboard.actions.DrawingAction
import com.zalrorex.liveboard.actions.DrawingActionArrow
import com.zalrorex.liveboard.actions.DrawingActionLine
import com.zalrorex.liveboard.network.data.actions.DrawingActionArrowDto
import com.zalrorex.liveboard.network.data.actions.DrawingActionDto
import com.zalrorex.liveboard.network.data.actions.DrawingActionLineDto

fun DrawingActionLine.toDrawingActionLineDto(): DrawingActionLineDto {
    // Arrows are tested first so they keep an arrow DTO; every other line becomes a plain line
    // DTO.
    val line = when(this) {
        is DrawingActionArrow -> DrawingActionArrowDto()
        else -> DrawingActionLineDto()
    }
    copyTo(line)
    return line
}

fun DrawingActionLineDto.toDrawingActionLine(): DrawingActionLine {
    // Both are built with false or deserialized = false, then filled from the DTO by copyTo below.
    val line = when(this) {
        is DrawingActionArrowDto -> DrawingActionArrow(false)
        else -> DrawingActionLine(deserialized = false)

    }
    copyTo(line)
    return line
}

fun DrawingActionLineDto.copyTo(line: DrawingActionLine) {
    // The cast to DrawingAction makes this call use the general overload for shared fields;
    // without it, the call would resolve to this function and recurse forever.
    copyTo(line as DrawingAction)
    line.startX = startX
    line.startY = startY
    line.endX = endX
    line.endY = endY

}

fun DrawingActionLine.copyTo(line: DrawingActionLineDto) {
    copyTo(line as DrawingActionDto)
    line.startX = startX
    line.startY = startY
    line.endX = endX
    line.endY = endY
}
