/*
 * An axis-aligned rectangle drawn from its normalized bounds, with four handles at the middles of
 * its edges. Indices 0 and 2 follow the startY and endY edges, and 1 and 3 the endX and startX
 * edges. getDragPoints pushes each handle outward by the outline, and setPoint takes that offset
 * back off when a handle is dragged. An unmoved handle therefore leaves its edge where it was.
 */
package com.zalrorex.liveboard.actions

import android.graphics.Canvas
import com.zalrorex.liveboard.domain.data.BoardOffsets
import com.zalrorex.liveboard.util.ArrayPointF

open class DrawingActionRectangle(deserialized: Boolean) : DrawingActionRect(deserialized) {
    override val name: String = NAME
    override val verticesCount: Int get() = 4

    companion object {
        const val NAME = "rectangle"
    }

    override fun draw(canvas: Canvas, scale: Float) {
        canvas.drawRect(start, top, end, bottom, paint)
    }

    override fun setPoint(index: Int, outlineX: Float, outlineY: Float, point: ArrayPointF) {
        when (index) {
            // Round trip: with startY 50 above endY and outline 8, the handle sits at y 42, and
            // setting it back gives 42 + 8 = 50. Each index moves only one edge.
            0 -> startY = point.y + if(startY > endY) -outlineY else outlineY
            1 -> endX = point.x + if(startX > endX) outlineX else -outlineX
            2 -> endY = point.y + if(startY > endY) outlineY else -outlineY
            3 -> startX = point.x + if(startX > endX) -outlineX else outlineX
        }
    }

    // Edge midpoints (top, end, bottom, start), pushed outwards by the outline.
    override fun getDragPoints(outlineX: Float, outlineY: Float, points: List<ArrayPointF>) {
        // Entries past the fourth are set to (0, 0); a shorter list just gets fewer handles.
        points.forEachIndexed { index, point ->
            when (index) {
                // The sign of the outline flips when startY > endY, so the handle still lands
                // outside the box rather than inside it.
                0 -> point.set(startX + (endX - startX)/2, startY + if(startY > endY) outlineY else -outlineY)
                1 -> point.set(endX + if(startX > endX) -outlineX else outlineX, startY + (endY - startY)/2)
                2 -> point.set(startX + (endX - startX)/2, endY + if(startY > endY) -outlineY else outlineY)
                3 -> point.set(startX + if(startX > endX) outlineX else -outlineX, startY + (endY - startY)/2)
                else -> point.set(0f, 0f)
            }
        }
    }

    /**
     * The caller's bounds are ignored, and the rectangle's own normalized bounds are passed up
     * instead.
     */
    override fun getRemovePoint(
        invertedToolBarWidth: Float,
        invertedToolBarHeight: Float,
        invertedOptionBarWidth: Float,
        invertedOptionBarHeight: Float,
        visibleX: Float,
        visibleY: Float,
        toolBarPoint: ArrayPointF,
        optionsBarPoint: ArrayPointF?,
        displayWidth: Int,
        displayHeight: Int,
        offset: BoardOffsets,
        outline: Float,
        toolbarsBetween: Float,
        top: Float,
        bottom: Float,
        end: Float,
        start: Float
    ) {
        super.getRemovePoint(
            invertedToolBarWidth = invertedToolBarWidth,
            invertedToolBarHeight = invertedToolBarHeight,
            invertedOptionBarWidth = invertedOptionBarWidth,
            invertedOptionBarHeight = invertedOptionBarHeight,
            visibleX = visibleX,
            visibleY = visibleY,
            toolBarPoint = toolBarPoint,
            optionsBarPoint = optionsBarPoint,
            displayWidth = displayWidth,
            displayHeight = displayHeight,
            offset = offset,
            outline = outline,
            toolbarsBetween = toolbarsBetween,
            top = this.top,
            bottom = this.bottom,
            end = this.end,
            start = this.start
        )
    }
}
