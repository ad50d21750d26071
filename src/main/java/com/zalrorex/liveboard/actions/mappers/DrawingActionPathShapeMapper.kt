/*
 * Converts path shape actions to and from DTOs. Shared fields come from copyTo, and the path data
 * and its width and height are copied by hand.
 */
package com.zalrorex.liveboard.actions.mappers

import com.zalrorex.liveboard.actions.DrawingActionPathShape
import com.zalrorex.liveboard.network.data.actions.DrawingActionPathShapeDto

fun DrawingActionPathShapeDto.toDrawingActionPathShape(): DrawingActionPathShape {
    // The path fields are assigned after copyTo, so they hold the DTO values on return.
    val action = DrawingActionPathShape(deserialized = false)
    this.copyTo(action)
    action.pathData = this.pathData
    action.pathWidth = this.pathWidth
    action.pathHeight = this.pathHeight
    return action
}

fun DrawingActionPathShape.toDrawingActionPathShapeDto(): DrawingActionPathShapeDto {
    val dto = DrawingActionPathShapeDto()
    this.copyTo(dto)
    dto.pathData = pathData
    dto.pathHeight = pathHeight
    dto.pathWidth = pathWidth
    return dto
}
