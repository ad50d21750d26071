/*
 * Maps a triangle drawing action to and from its DTO. copyTo fills the shared fields, then the
 * three vertices and the start and end coordinates are copied one by one.
 */
package com.zalrorex.liveboard.actions.mappers

import com.zalrorex.liveboard.actions.DrawingActionTriangle
import com.zalrorex.liveboard.network.data.actions.DrawingActionTriangleDto

fun DrawingActionTriangle.toDrawingActionTriangleDto(): DrawingActionTriangleDto {
    return DrawingActionTriangleDto().also {
        this.copyTo(it)
        it.vertex1 = vertex1
        it.vertex2 = vertex2
        it.vertex3 = vertex3

        // The start and end coordinates go with the vertices, so both forms of the geometry
        // survive a round trip.
        it.startX = startX
        it.startY = startY
        it.endX = endX
        it.endY = endY
    }
}

fun DrawingActionTriangleDto.toDrawingActionTriangle(): DrawingActionTriangle {
    return DrawingActionTriangle(false).also {
        this.copyTo(it)
        it.vertex1 = vertex1
        it.vertex2 = vertex2
        it.vertex3 = vertex3

        it.startX = startX
        it.startY = startY
        it.endX = endX
        it.endY = endY
    }
}
