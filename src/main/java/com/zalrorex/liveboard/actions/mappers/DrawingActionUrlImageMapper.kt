/*
 * Maps URL images, including the locked variant, between actions and DTOs. The to-functions choose
 * the concrete class by testing for the locked subtype. They then call the copyTo extensions
 * below, which run the base image copy first and then set the URL and rotation.
 */
package com.zalrorex.liveboard.actions.mappers

import com.zalrorex.liveboard.actions.DrawingActionImage
import com.zalrorex.liveboard.actions.DrawingActionLockedImage
import com.zalrorex.liveboard.actions.DrawingActionUrlImage
import com.zalrorex.liveboard.network.data.actions.DrawingActionImageDto
import com.zalrorex.liveboard.network.data.actions.DrawingActionLockedImageDto
import com.zalrorex.liveboard.network.data.actions.DrawingActionUrlImageDto

fun DrawingActionUrlImageDto.toDrawingActionUrlImage(): DrawingActionUrlImage {
    // A locked DTO becomes a locked action and any other URL image DTO becomes a plain one, so the
    // locked type survives a round trip.
    val drawingAction = if (this is DrawingActionLockedImageDto) {
        DrawingActionLockedImage(false)
    } else {
        DrawingActionUrlImage(false)
    }

    this.copyTo(drawingAction)
    return drawingAction
}

fun DrawingActionUrlImage.toDrawingActionUrlImageDto(): DrawingActionUrlImageDto {
    val drawingActionDto = if (this is DrawingActionLockedImage) {
        DrawingActionLockedImageDto()
    } else {
        DrawingActionUrlImageDto()
    }

    this.copyTo(drawingActionDto)
    return drawingActionDto
}

/**
 * Serves both plain and locked images. The base image fields are filled first, and only the URL
 * and rotation are added here.
 */
fun DrawingActionUrlImage.copyTo(new: DrawingActionUrlImageDto) {
    // Upcast so the base image mapper is used instead of this overload
    (this as DrawingActionImage).copyTo(new as DrawingActionImageDto)
    new.imageUrl = imageUrl
    new.rotation = rotation
}

fun DrawingActionUrlImageDto.copyTo(new: DrawingActionUrlImage) {
    // Upcast so the base image mapper is used instead of this overload
    (this as DrawingActionImageDto).copyTo(new as DrawingActionImage)
    new.imageUrl = imageUrl
    new.rotation = rotation
}
