/*
 * Converts undo actions to and from their DTO. An undo has no fields of its own here, so copyTo
 * alone fills each side.
 */
package com.zalrorex.liveboard.actions.mappers

import com.zalrorex.liveboard.actions.UndoAction
import com.zalrorex.liveboard.network.data.actions.UndoActionDto

fun UndoAction.toUndoActionDto(): UndoActionDto {
    return UndoActionDto().also {
        copyTo(it)
    }
}

fun UndoActionDto.toUndoAction(): UndoAction {
    return UndoAction(false).also {
        copyTo(it)
    }
}
