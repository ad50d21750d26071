/*
 * Converts rectangle drawing actions to and from their network DTOs. It first sends formula, oval
 * and path-shape subtypes to their own mappers, so each object keeps its concrete subclass on both
 * sides.
 */
package com.zalrorex.liveboard.actions.mappers

import com.zalrorex.liveboard.actions.DrawingActionFormula
import com.zalrorex.liveboard.actions.DrawingActionOval
import com.zalrorex.liveboard.actions.DrawingActionPathShape
import com.zalrorex.liveboard.actions.DrawingActionRectangle
import com.zalrorex.liveboard.network.data.actions.DrawingActionFormulaDto
import com.zalrorex.liveboard.network.data.actions.DrawingActionOvalDto
import com.zalrorex.liveboard.network.data.actions.DrawingActionPathShapeDto
import com.zalrorex.liveboard.network.data.actions.DrawingActionRectangleDto

fun DrawingActionRectangle.toDrawingActionRectangleDto(): DrawingActionRectangleDto {

    // Subtypes are checked before the base copy. Without this dispatch, a formula, oval or path
    // shape would be sent as a plain rectangle and lose its extra fields.
    when (this) {
        is DrawingActionFormula -> return this.toDrawingActionFormulaDto()
        is DrawingActionOval -> return this.toDrawingActionOvalDto()
        is DrawingActionPathShape -> return this.toDrawingActionPathShapeDto()
        else -> {
            //Do nothing
        }
    }
    return DrawingActionRectangleDto().also {
        copyTo(it)
    }
}

fun DrawingActionRectangleDto.toDrawingActionRectangle(): DrawingActionRectangle {
    when (this) {
        is DrawingActionFormulaDto -> return this.toDrawingActionFormula()
        is DrawingActionOvalDto -> return this.toDrawingActionOval()
        is DrawingActionPathShapeDto -> return this.toDrawingActionPathShape()
        else -> {
            //Do nothing
        }
    }
    // Only a DTO that matched none of the subtypes above gets here, so it is filled as a plain
    // rectangle.
    return DrawingActionRectangle(false).also {
        this.copyTo(it)
    }
}
