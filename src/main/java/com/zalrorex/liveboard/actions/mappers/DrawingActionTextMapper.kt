/*
 * Maps a text drawing action to and from its DTO. copyTo fills the shared fields, then the text,
 * box size and x/y position are copied one by one, in the same order both ways.
 */
package com.zalrorex.liveboard.actions.mappers

import com.zalrorex.liveboard.actions.DrawingActionText
import com.zalrorex.liveboard.network.data.actions.DrawingActionTextDto

fun DrawingActionText.toDrawingActionTextDto(): DrawingActionTextDto {
    return DrawingActionTextDto().also {
        this.copyTo(it)
        it.text = text
        it.boxHeight = boxHeight
        it.boxWidth = boxWidth
        it.x = x
        it.y = y
    }
}

fun DrawingActionTextDto.toDrawingActionText(): DrawingActionText {
    return DrawingActionText(false).also {
        this.copyTo(it)
        it.text = text
        it.boxHeight = boxHeight
        it.boxWidth = boxWidth
        it.x = x
        it.y = y
    }
}
