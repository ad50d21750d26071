/*
 * Copies rectangle-style actions between model and DTO. Shared drawing fields go through the
 * general copyTo, and the start and end corners are set here.
 */
package com.zalrorex.liveboard.actions.mappers

import com.zalrorex.liveboard.actions.DrawingAction
import com.zalrorex.liveboard.actions.DrawingActionRect
import com.zalrorex.liveboard.network.data.actions.DrawingActionDto
import com.zalrorex.liveboard.network.data.actions.DrawingActionRectDto

fun DrawingActionRectDto.copyTo(rect: DrawingActionRect){
    // The cast picks the general DrawingAction overload; without it, the call would resolve back
    // to this function.
    copyTo(rect as DrawingAction)
    rect.startX = this.startX
    rect.startY = this.startY
    rect.endX = this.endX
    rect.endY = this.endY
}

fun DrawingActionRect.copyTo(rect: DrawingActionRectDto){
    copyTo(rect as DrawingActionDto)
    rect.startX = this.startX
    rect.startY = this.startY
    rect.endX = this.endX
    rect.endY = this.endY
}
