/*
 * Abstract base for shapes defined by two opposite corners. The raw corners keep their drawing
 * order, and start, end, top and bottom normalize them with min and max. A box dragged up or to
 * the left therefore still has start <= end and top <= bottom. Creation, moving, transform,
 * hit-testing and copying all work on the raw corners.
 */
package com.zalrorex.liveboard.actions

import android.graphics.PointF
import com.zalrorex.liveboard.util.ArrayPointF
import com.zalrorex.liveboard.util.getProjectedPoint
import kotlin.math.max
import kotlin.math.min

abstract class DrawingActionRect(deserialized: Boolean) : DrawingActionShape(deserialized) {

    var startX: Float = 0f
    var startY: Float = 0f

    var endX: Float = 0f
    var endY: Float = 0f

    /**
     * Example: startX 80 and endX 20 give start 20 and end 80.
     */
    open val start: Float get() = min(startX, endX)
    open val end: Float get() = max(startX, endX)
    open val top: Float get() = min(startY, endY)
    open val bottom: Float get() = max(startY, endY)

    // Moves the bottom-end corner along the rectangle's diagonal.
    open fun resizeCorner(deltaX: Float, deltaY: Float) {
        // The moved corner is projected using the start-top and end-bottom corners. On each axis
        // the result goes to whichever raw coordinate holds the larger value.
        val point = PointF(end + deltaX, bottom + deltaY)
        val projectedPoint = getProjectedPoint(
            PointF(start, top),
            PointF(end, bottom),
            point
        )

        when {
            startX > endX -> startX = projectedPoint.x
            // When the projection leaves X at startX, the method returns before the vertical step,
            // so Y stays unchanged.
            startX == projectedPoint.x -> return
            else -> endX = projectedPoint.x.coerceAtLeast(startX)
        }

        when {
            startY > endY -> startY = projectedPoint.y
            startY == projectedPoint.y -> return
            else -> endY = projectedPoint.y.coerceAtLeast(startY)
        }
    }

    /**
     * Places the resize handle inside the bottom-end corner: end 200, bottom 120 and outline 10
     * give (190, 110).
     */
    open fun getCornerResizePoint(outlineX: Float, outlineY: Float, point: ArrayPointF){
        point.x = end - outlineX
        point.y = bottom - outlineY
    }

    override fun setPoints(startX: Float, startY: Float, endX: Float, endY: Float) {
        this.startX = startX
        this.startY = startY
        this.endX = endX
        this.endY = endY
    }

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
     * Bounds are inclusive, so a zero-size box contains exactly its one point.
     */
    override fun contains(x: Float, y: Float): Boolean {
        return x in start..end
                && y in top..bottom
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

    override fun transform(translateX: Float, translateY: Float, scale: Float) {
        startX = startX * scale + translateX
        startY = startY * scale + translateY
        endX = endX * scale + translateX
        endY = endY * scale + translateY
    }

    override fun copy(): DrawingActionShape {
        return super.copy().also {
            val done = it as DrawingActionRect
            done.startX = startX
            done.startY = startY
            done.endX = endX
            done.endY = endY
        }
    }
}
