/*
 * Treats the rectangle's start point as a circle's centre and the distance to the end point as its
 * radius, then draws it and reports a square bounding box built from that radius. Each bound
 * getter recomputes the radius, so the bounds follow any change to the end point, including the
 * diagonal push made by corner resizing.
 */
package com.zalrorex.liveboard.actions

import android.graphics.Canvas
import com.zalrorex.liveboard.domain.data.BoardOffsets
import com.zalrorex.liveboard.util.ArrayPointF
import com.zalrorex.liveboard.util.calculateDistance
import kotlin.math.sqrt

class DrawingActionCircle : DrawingActionRect {

    constructor(deserialized: Boolean) : super(deserialized)

    override fun getDragPoints(outlineX: Float, outlineY: Float, points: List<ArrayPointF>) {

    }

    override fun setPoint(index: Int, outlineX: Float, outlineY: Float, point: ArrayPointF) {

    }

    override val verticesCount: Int
        get() = 0

    override val name: String
        get() = NAME


    override fun draw(canvas: Canvas, scale: Float) {
        // The end point only fixes the radius, so any point at the same distance draws the same
        // circle.
        val radius = calculateDistance(startX, startY, endX, endY)
        canvas.drawCircle(startX, startY, radius, paint)
    }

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
            invertedToolBarWidth,
            invertedToolBarHeight,
            invertedOptionBarWidth,
            invertedOptionBarHeight,
            visibleX,
            visibleY,
            toolBarPoint,
            optionsBarPoint,
            displayWidth,
            displayHeight,
            offset,
            outline,
            toolbarsBetween,
            top,
            bottom,
            end,
            start
        )
    }

    /**
     * Left bound; top, end and bottom below follow the same pattern, each offsetting the centre by
     * one radius.
     */
    override val start: Float get() {
        val radius = calculateDistance(startX, startY, endX, endY)
        return startX - radius
    }

    override val top: Float get() {
        val radius = calculateDistance(startX, startY, endX, endY)
        return startY - radius
    }

    override val end: Float get() {
        val radius = calculateDistance(startX, startY, endX, endY)
        return startX + radius
    }

    override val bottom: Float get() {
        val radius = calculateDistance(startX, startY, endX, endY)
        return startY + radius
    }

    /**
     * Moves the end point by the averaged delta (divided by sqrt(2)) along both axes,
     * away from the centre in the direction the end point already lies.
     * */
    override fun resizeCorner(deltaX: Float, deltaY: Float) {
        //calculate diff
        val apply = ((deltaX + deltaY) / 2.0f / sqrt(2.0).toFloat())

        // Example: deltaX 4 and deltaY 4 give apply of about 2.83; with the end right of and below
        // the centre both coordinates grow by 2.83. An end level with the centre on an axis falls
        // into the else branch and moves toward negative on that axis.
        if (endX > startX) {
            endX += apply
        } else {
            endX -= apply
        }
        if (endY > startY) {
            endY += apply
        } else {
            endY -= apply
        }
    }

    companion object {
        const val NAME = "circle"
    }
}
