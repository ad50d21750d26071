/*
 * Central dispatch between drawing action models and DTOs. toDrawingActionDto and toDrawingAction
 * pick a per-type mapper by runtime subtype. The per-type mappers rely on the two copyTo functions
 * here for the fields every drawing action shares: paint, target and duration. These copyTo
 * functions in turn use the base ActionDto-level copy before setting their own fields.
 */
package com.zalrorex.liveboard.actions.mappers

import android.graphics.Paint

import com.zalrorex.liveboard.actions.ClearAction
import com.zalrorex.liveboard.actions.DeleteAction
import com.zalrorex.liveboard.actions.DrawingAction
import com.zalrorex.liveboard.actions.DrawingActionCircle
import com.zalrorex.liveboard.actions.DrawingActionFreeV2
import com.zalrorex.liveboard.actions.DrawingActionFreeV3
import com.zalrorex.liveboard.actions.DrawingActionImage
import com.zalrorex.liveboard.actions.DrawingActionLine
import com.zalrorex.liveboard.actions.DrawingActionPointDot
import com.zalrorex.liveboard.actions.DrawingActionRectangle
import com.zalrorex.liveboard.actions.DrawingActionText
import com.zalrorex.liveboard.actions.DrawingActionTriangle
import com.zalrorex.liveboard.actions.UnsupportedDrawingAction
import com.zalrorex.liveboard.network.data.actions.ActionDto
import com.zalrorex.liveboard.network.data.actions.ClearActionDto
import com.zalrorex.liveboard.network.data.actions.DeleteActionDto
import com.zalrorex.liveboard.network.data.actions.DrawingActionCircleDto
import com.zalrorex.liveboard.network.data.actions.DrawingActionDto
import com.zalrorex.liveboard.network.data.actions.DrawingActionFreeV2Dto
import com.zalrorex.liveboard.network.data.actions.DrawingActionFreeV3Dto
import com.zalrorex.liveboard.network.data.actions.DrawingActionLineDto
import com.zalrorex.liveboard.network.data.actions.DrawingActionPointDotDto
import com.zalrorex.liveboard.network.data.actions.DrawingActionRectangleDto
import com.zalrorex.liveboard.network.data.actions.DrawingActionTextDto
import com.zalrorex.liveboard.network.data.actions.DrawingActionTriangleDto
import com.zalrorex.liveboard.network.data.actions.UnsupportedDrawingActionDto

@Throws(IllegalStateException::class)
fun DrawingAction.toDrawingActionDto() : ActionDto{
    // Branches are tested top to bottom, and the first matching is-check wins. A type that fits
    // several branches takes the earliest one, so a line subtype such as an arrow goes through
    // toDrawingActionLineDto, which picks the arrow DTO itself. Any other model type throws
    // IllegalStateException.
    val dto = when(this) {
        is ClearAction -> toClearActionDto()
        is DeleteAction -> toDeleteActionDto()
        is DrawingActionFreeV2 -> toDrawingActionFreeV2Dto()
        is DrawingActionFreeV3 -> toDrawingActionFreeV3Dto()
        is DrawingActionPointDot -> toDrawingActionPointDotDto()
        is DrawingActionLine -> toDrawingActionLineDto()
        is DrawingActionCircle -> toDrawingActionCircleDto()
        is DrawingActionRectangle -> toDrawingActionRectangleDto()
        is DrawingActionTriangle -> toDrawingActionTriangleDto()
        is DrawingActionText -> toDrawingActionTextDto()
        is DrawingActionImage -> toDrawingActionImageDto()
        is UnsupportedDrawingAction -> toUnsupportedDrawingActionDto()
        else -> throw IllegalStateException()
    }
    return dto
}

fun DrawingActionDto.toDrawingAction() : DrawingAction {
    // This has no else, so it compiles only because the DTO hierarchy is sealed; adding a DTO
    // subtype forces a new branch here.
    val action = when(this) {
        is ClearActionDto -> toClearAction()
        is DeleteActionDto -> toDeleteAction()
        is DrawingActionFreeV2Dto -> toDrawingActionFreeV2()
        is DrawingActionFreeV3Dto -> toDrawingActionFreeV3()
        is DrawingActionPointDotDto -> toDrawingActionPointDot()
        is DrawingActionLineDto -> toDrawingActionLine()
        is DrawingActionCircleDto -> toDrawingActionCircle()
        is DrawingActionRectangleDto -> toDrawingActionRectangle()
        is DrawingActionTriangleDto -> toDrawingActionTriangle()
        is DrawingActionTextDto -> toDrawingActionText()
        is UnsupportedDrawingActionDto -> toUnsupportedDrawingAction()
    }
    return action
}

/**
 * Base fields come first through the ActionDto-level copy, then paint, target and duration.
 */
fun DrawingActionDto.copyTo(action: DrawingAction) {
    (this as ActionDto).copyTo(action)
    // When the DTO carries no paint data, this builds a new default Paint, so the action always
    // receives a non-null Paint.
    action.paint = paintDto?.toPaint() ?: Paint()
    action.targetId = targetId
    action.duration = duration
}

fun DrawingAction.copyTo(action: DrawingActionDto) {
    // The argument is cast to ActionDto so the base overload runs instead of this one.
    copyTo(action as ActionDto)
    action.paintDto = paint.toPaintDto()
    action.targetId = targetId
    action.duration = duration
}
