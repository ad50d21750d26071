package com.zalrorex.liveboard.actions.mappers

import com.zalrorex.liveboard.actions.DrawingAction
import com.zalrorex.liveboard.actions.DrawingActionEraseV3
import com.zalrorex.liveboard.actions.DrawingActionFreeV3
import com.zalrorex.liveboard.network.data.actions.DrawingActionDto
import com.zalrorex.liveboard.network.data.actions.DrawingActionEraseV3Dto
import com.zalrorex.liveboard.network.data.actions.DrawingActionFreeV3Dto

/**
 * Converts version-3 freehand strokes, and their erase subtype, between domain and DTO form. The
 * target class follows the source's runtime type. The copyTo pair below delegates the base drawing
 * fields to the upcast mapper and then transfers the points.
 */
internal fun DrawingActionFreeV3Dto.toDrawingActionFreeV3(): DrawingActionFreeV3 =
    if (this is DrawingActionEraseV3Dto) {
        DrawingActionEraseV3(deserialized = false)
    } else {
        DrawingActionFreeV3(deserialized = false)
    }.apply {
        // The implicit receiver is the new action, so the only matching overload is the outer
        // DTO's copyTo, which copies from the DTO into it.
        copyTo(this)
    }

internal fun DrawingActionFreeV3.toDrawingActionFreeV3Dto(): DrawingActionFreeV3Dto =
    if (this is DrawingActionEraseV3) {
        DrawingActionEraseV3Dto()
    } else {
        DrawingActionFreeV3Dto()
    }.apply {
        copyTo(this)
    }

internal fun DrawingActionFreeV3.copyTo(new: DrawingActionFreeV3Dto) {
    // Upcast so the base drawing-action mapper is used instead of this overload
    (this as DrawingAction).copyTo(new)
    new.points = this.points
}

internal fun DrawingActionFreeV3Dto.copyTo(new: DrawingActionFreeV3) {
    // Upcast so the base drawing-action mapper is used instead of this overload
    (this as DrawingActionDto).copyTo(new)
    // The domain side receives a freshly built mutable list instead of the DTO's list object.
    new.points = this.points.toMutableList()
}
