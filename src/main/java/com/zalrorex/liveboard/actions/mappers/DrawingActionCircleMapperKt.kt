/*
 * Maps circle drawing actions to and from their DTO by creating an empty target and letting copyTo
 * fill it; domain circles are constructed with deserialized false.
 */
package com.zalrorex.liveboard.actions.mappers

import com.zalrorex.liveboard.actions.DrawingActionCircle
import com.zalrorex.liveboard.network.data.actions.DrawingActionCircleDto

internal fun DrawingActionCircle.toDrawingActionCircleDto(): DrawingActionCircleDto =
    DrawingActionCircleDto().apply {
        copyTo(this)
    }

internal fun DrawingActionCircleDto.toDrawingActionCircle(): DrawingActionCircle =
    DrawingActionCircle(false).apply {
        copyTo(this)
    }
