/*
 * Maps version-2 freehand strokes and their erase subtype in both directions. Each converter picks
 * the target class from the source's runtime type. A dedicated copyTo pair then fills the base
 * drawing fields through an upcast call and adds the points list.
 */
package com.zalrorex.liveboard.actions.mappers

import com.zalrorex.liveboard.actions.DrawingAction
import com.zalrorex.liveboard.actions.DrawingActionEraseV2
import com.zalrorex.liveboard.actions.DrawingActionFreeV2
import com.zalrorex.liveboard.network.data.actions.DrawingActionDto
import com.zalrorex.liveboard.network.data.actions.DrawingActionEraseV2Dto
import com.zalrorex.liveboard.network.data.actions.DrawingActionFreeV2Dto

internal fun DrawingActionFreeV2Dto.toDrawingActionFreeV2(): DrawingActionFreeV2 =
    if (this is DrawingActionEraseV2Dto) {
        DrawingActionEraseV2(deserialized = false)
    } else {
        DrawingActionFreeV2(deserialized = false)
    }.apply {
        // Here this is the new action, so copyTo(this) resolves to the DTO-receiver overload
        // below, with the DTO as the source.
        copyTo(this)
    }

internal fun DrawingActionFreeV2.toDrawingActionFreeV2Dto(): DrawingActionFreeV2Dto =
    if (this is DrawingActionEraseV2) {
        DrawingActionEraseV2Dto()
    } else {
        DrawingActionFreeV2Dto()
    }.apply {
        copyTo(this)
    }

internal fun DrawingActionFreeV2.copyTo(new: DrawingActionFreeV2Dto) {
    // Upcast so the base drawing-action mapper is used instead of this overload
    (this as DrawingAction).copyTo(new)
    new.points = this.points
}

internal fun DrawingActionFreeV2Dto.copyTo(new: DrawingActionFreeV2) {
    // Upcast so the base drawing-action mapper is used instead of this overload
    (this as DrawingActionDto).copyTo(new)
    // toMutableList builds a new mutable list, so the action does not hold the DTO's own list
    // object.
    new.points = this.points.toMutableList()
}
