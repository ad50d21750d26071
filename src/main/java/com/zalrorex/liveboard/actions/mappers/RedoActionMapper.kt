/*
 * Converts redo actions to and from their DTO. A redo has no fields of its own here, so copyTo
 * alone fills each side.
 */
package com.zalrorex.liveboard.actions.mappers

import com.zalrorex.liveboard.actions.RedoAction
import com.zalrorex.liveboard.network.data.actions.RedoActionDto

fun RedoAction.toRedoActionDto(): RedoActionDto {
    return RedoActionDto().also {
        copyTo(it)
    }
}

fun RedoActionDto.toRedoAction(): RedoAction {
    return RedoAction(false).also {
        copyTo(it)
    }
}
