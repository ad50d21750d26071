/*
 * Maps image drawing actions to and from their network DTOs. Each direction picks the concrete
 * subtype with a when, builds it with a per-subtype mapper, then copies the shared image fields
 * onto the result with the matching copyTo.
 */
package com.zalrorex.liveboard.actions.mappers

import com.zalrorex.liveboard.actions.DrawingActionGraph
import com.zalrorex.liveboard.actions.DrawingActionImage
import com.zalrorex.liveboard.actions.DrawingActionUrlImage
import com.zalrorex.liveboard.network.data.actions.ActionDto
import com.zalrorex.liveboard.network.data.actions.DrawingActionGraphDto
import com.zalrorex.liveboard.network.data.actions.DrawingActionImageDto
import com.zalrorex.liveboard.network.data.actions.DrawingActionUrlImageDto

fun DrawingActionImageDto.toDrawingActionImage(): DrawingActionImage {
    // This when has no else, so it compiles only because the image DTO types form a sealed
    // hierarchy; a new DTO subtype must get a branch here.
    val image = when(this) {
        is DrawingActionGraphDto -> toDrawingActionGraph()
        is DrawingActionUrlImageDto -> toDrawingActionUrlImage()
    }
    copyTo(image)
    return image
}

/**
 * The upcast to ActionDto makes the first call use the base overload rather than recursing into
 * this function; position, size, target and duration are then set here.
 */
fun DrawingActionImageDto.copyTo(image: DrawingActionImage) {
    (this as ActionDto).copyTo(image)
    image.x = x
    image.y = y
    image.width = width
    image.height = height
    image.targetId = targetId
    image.duration = duration
}

@Throws(IllegalStateException::class)
fun DrawingActionImage.toDrawingActionImageDto(): DrawingActionImageDto {
    // The model side needs an else, so an image of any other subtype throws IllegalStateException.
    val image = when(this) {
        is DrawingActionGraph -> toDrawingActionGraphDto()
        is DrawingActionUrlImage -> toDrawingActionUrlImageDto()
        else -> throw IllegalStateException()
    }
    copyTo(image)
    return image
}

fun DrawingActionImage.copyTo(image: DrawingActionImageDto) {
    copyTo(image as ActionDto)
    image.x = x
    image.y = y
    image.width = width
    image.height = height
    image.targetId = targetId
    image.duration = duration

}
