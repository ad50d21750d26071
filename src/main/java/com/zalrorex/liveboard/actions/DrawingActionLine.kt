/*
 * A straight line kept as raw start and end coordinates, in the order they were drawn.
 * onInitialDragStart sets both ends to the touch, and onInitialDrag then moves only the end. Later
 * drags shift both ends by the same delta, and transform scales about the origin before
 * translating. Hit-testing, drag handles and the remove-button bounds all come from the two
 * endpoints, so draw and contains see any change to them at once.
 */
package com.zalrorex.liveboard.actions

import android.graphics.Canvas
import android.graphics.PointF
import com.zalrorex.liveboard.domain.data.BoardOffsets
import com.zalrorex.liveboard.util.ArrayPointF
import com.zalrorex.liveboard.util.isPointInRangeFromSegment
import kotlin.math.max
import kotlin.math.min

open class DrawingActionLine(deserialized: Boolean) : DrawingActionShape(deserialized) {
    override val name: String = NAME
    /**
     * Two handles: index 0 is the start point and index 1 the end point, matching setPoint and
     * getDragPoints.
     */
    override val verticesCount: Int get() = 2

    var startX: Float = 0f
    var startY: Float = 0f

    var endX: Float = 0f
    var endY: Float = 0f

    override fun draw(canvas: Canvas, scale: Float) {
        canvas.drawLine(startX, startY, endX, endY, paint)
    }

    /**
     * Tests the touch against the segment between the endpoints, with LINE_MIN_DISTANCE as the
     * tolerance; fresh PointF objects are built on each call.
     */
    override fun contains(x: Float, y: Float): Boolean {
        val start = PointF(startX, startY)
        val end = PointF(endX, endY)

        return isPointInRangeFromSegment(PointF(x, y), start, end, LINE_MIN_DISTANCE)
    }

    /**
     * True only for a zero-length line, e.g. right after onInitialDragStart when no onInitialDrag
     * has moved the end yet.
     */
    override val isIdeal: Boolean get() {
        return startX == endX && startY == endY
    }

    override fun reset() {
        startX = 0f
        startY = 0f
        endX = 0f
        endY = 0f
    }

    /**
     * Scales about the origin, then translates: scale 2 with translate (10, 0) maps start (5, 5)
     * to (20, 10).
     */
    override fun transform(translateX: Float, translateY: Float, scale: Float) {
        startX = startX * scale + translateX
        startY = startY * scale + translateY
        endX = endX * scale + translateX
        endY = endY * scale + translateY
    }

    /**
     * The outline offsets are not used here, and any index other than 0 or 1 changes nothing.
     */
    override fun setPoint(index: Int, outlineX: Float, outlineY: Float, point: ArrayPointF) {
        when (index) {
            0 -> {
                startX = point.x
                startY = point.y
            }
            1 -> {
                endX = point.x
                endY = point.y
            }
        }
    }

    override fun setPoints(startX: Float, startY: Float, endX: Float, endY: Float) {
        this.startX = startX
        this.startY = startY
        this.endX = endX
        this.endY = endY
    }

    /**
     * Needs at least two entries in points, or the indexing throws; entries past the second stay
     * untouched.
     */
    override fun getDragPoints(outlineX: Float, outlineY: Float, points: List<ArrayPointF>) {
        points[0].set(startX, startY)
        points[1].set(endX, endY)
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
        // The caller's bounds are replaced by the line's own box: start (100, 40) and end (20, 80)
        // give top 40, bottom 80, start 20 and end 100.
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
            top = min(startY, endY),
            bottom = max(startY, endY),
            end = max(startX, endX),
            start = min(startX, endX)
        )
    }

    override fun onInitialDragStart(x: Float, y: Float) {
        startX = x
        startY = y
        endX = x
        endY = y
    }

    override fun onInitialDrag(x: Float, y: Float) {
        endX = x
        endY = y
    }

    override fun onDrag(deltaX: Float, deltaY: Float) {
        startX += deltaX
        startY += deltaY
        endX += deltaX
        endY += deltaY
    }

    /**
     * The cast needs super.copy() to create an object of this class; the coordinates are then
     * copied onto it.
     */
    override fun copy(): DrawingActionShape {
        return (super.copy() as DrawingActionLine).also {
            it.startX = startX
            it.startY = startY
            it.endX = endX
            it.endY = endY
        }
    }

    companion object {
        private const val LINE_MIN_DISTANCE = 50f
        const val NAME = "line"
    }
}
