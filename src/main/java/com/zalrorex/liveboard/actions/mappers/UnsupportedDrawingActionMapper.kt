/*
 * Converts unsupported drawing actions to and from their DTO using only copyTo. Only the fields
 * that copy handles are kept.
 */
package com.zalrorex.liveboard.actions.mappers

import com.zalrorex.liveboard.actions.UnsupportedDrawingAction
import com.zalrorex.liveboard.network.data.actions.UnsupportedDrawingActionDto

fun UnsupportedDrawingAction.toUnsupportedDrawingActionDto(): UnsupportedDrawingActionDto =
    UnsupportedDrawingActionDto().also {
        this.copyTo(it)
    }

fun UnsupportedDrawingActionDto.toUnsupportedDrawingAction(): UnsupportedDrawingAction =
    UnsupportedDrawingAction(false).also {
        this.copyTo(it)
    }
