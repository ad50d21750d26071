/*
 * Converts actions between domain Action objects and network ActionDto objects, dispatching on the
 * runtime subtype to per-type mappers. Each per-type mapper creates an empty target and then calls
 * copyTo to fill the shared header fields: id, creator, created time, drawing, order and page. The
 * two copyTo functions mirror each other, so a round trip keeps those six fields.
 */
package com.zalrorex.liveboard.actions.mappers

import com.zalrorex.liveboard.actions.Action
import com.zalrorex.liveboard.actions.ActivePageAction
import com.zalrorex.liveboard.actions.ClearAction
import com.zalrorex.liveboard.actions.DrawingAction
import com.zalrorex.liveboard.actions.RedoAction
import com.zalrorex.liveboard.actions.UndoAction
import com.zalrorex.liveboard.network.data.actions.ActionDto
import com.zalrorex.liveboard.network.data.actions.ActivePageActionDto
import com.zalrorex.liveboard.network.data.actions.DrawingActionDto
import com.zalrorex.liveboard.network.data.actions.DrawingActionImageDto
import com.zalrorex.liveboard.network.data.actions.RedoActionDto
import com.zalrorex.liveboard.network.data.actions.UndoActionDto

/**
 * Dispatches on the DTO's runtime type, so an ActivePageActionDto becomes an ActivePageAction and
 * so on; there is no fallback branch.
 */
fun ActionDto.toAction(): Action = when (this) {
    is ActivePageActionDto -> toActivePageAction()
    is DrawingActionDto -> toDrawingAction()
    is DrawingActionImageDto -> toDrawingActionImage()
    is RedoActionDto -> toRedoAction()
    is UndoActionDto -> toUndoAction()
}

/**
 * Any Action subtype not named here reaches else and throws an IllegalStateException with no
 * message.
 */
internal fun Action.toActionDto(): ActionDto = when (this) {
    is ActivePageAction -> toActivePageActionDto()
    is ClearAction -> toClearActionDto()
    is DrawingAction -> toDrawingActionDto()
    is RedoAction -> toRedoActionDto()
    is UndoAction -> toUndoActionDto()
    else -> throw IllegalStateException()
}

/**
 * Overwrites the six shared header fields of new and returns that same object; subtype-specific
 * fields are left untouched.
 */
fun ActionDto.copyTo(new: Action): Action =
    new.apply {
        // this@copyTo is the source DTO, because a bare id inside apply would refer to new itself.
        id = this@copyTo.id
        creatorId = this@copyTo.creatorId
        createdTime = this@copyTo.createdTime
        drawingId = this@copyTo.drawingId
        order = this@copyTo.order
        pageNumber = this@copyTo.pageNumber
    }

/**
 * Mirrors the function above, copying the same six fields from the action into the DTO.
 */
fun Action.copyTo(new: ActionDto): ActionDto =
    new.apply {
        id = this@copyTo.id
        creatorId = this@copyTo.creatorId
        createdTime = this@copyTo.createdTime
        drawingId = this@copyTo.drawingId
        order = this@copyTo.order
        pageNumber = this@copyTo.pageNumber
    }
