/*
 * Builds a freehand stroke stored as one flat float list of alternating x and y values, alongside
 * a Path smoothed with quadratic curves through midpoints. The touch handlers grow the list and
 * the path together. restore rebuilds the path from the list, transform rewrites the list in
 * place, and simplify swaps in a reduced list from SimplifyUtils before rebuilding.
 */
package com.zalrorex.liveboard.actions

import android.graphics.Canvas
import android.graphics.Path

import androidx.compose.runtime.internal.StabilityInferred

import com.zalrorex.liveboard.util.SimplifyUtils

import kotlin.math.abs

@StabilityInferred(parameters = 0)
open class DrawingActionFreeV3(
    deserialized: Boolean
) : DrawingAction(deserialized) {
    var points: MutableList<Float> = mutableListOf()
    private var startDrawingTime: Long = 0

    protected var x = 0f
    protected var y = 0f
    private var path: Path = Path()
    private var adjustedPath: Path = Path()

    override val name = NAME

    override fun draw(canvas: Canvas, scale: Float) {
        if (!path.isEmpty) {
            // Two floats mean one recorded point, which is drawn as a dot instead of a path.
            if (points.size == 2) {
                canvas.drawPoint(points[0], points[1], paint)
            } else {
                adjustedPath.reset()
                adjustedPath.addPath(path)
                canvas.drawPath(adjustedPath, paint)
            }
        }
    }

    override fun onTouchDown(x: Float, y: Float) {
        points.clear()
        points.add(x, y)

        path.reset()
        path.moveTo(x, y)
        this.x = x
        this.y = y
        startDrawingTime = System.currentTimeMillis()
    }

    override fun onTouchMove(x: Float, y: Float) {
        points.add(x, y)

        val x1 = (this.x + x) / 2
        val y1 = (this.y + y) / 2
        // Within the tolerance the pair is still stored and this.x and this.y advance, but no
        // curve is added.
        if (abs(x - this.x) >= TOUCH_TOLERANCE || abs(y - this.y) >= TOUCH_TOLERANCE) {
            path.quadTo(this.x, this.y, x1, y1)
        }
        this.x = x
        this.y = y
    }

    override fun onTouchUp(x: Float, y: Float) {
        points.add(x + 1, y + 1)
        path.lineTo(x + 1, y + 1)
        duration = (System.currentTimeMillis() - startDrawingTime)
    }

    override fun restore() {
        super.restore()
        // Points are stored flat as x, y pairs
        for (index in 0 until points.size step 2) {
            // The list must hold an even count, or reading index + 1 on the last step runs past
            // the end. The pair at points.size - 2 is the last one and gets a straight line.
            val x = points[index]
            val y = points[index + 1]
            if (index == 0) {
                this.x = x
                this.y = y
                path.moveTo(x, y)
            } else if (index == points.size - 2) {
                path.lineTo(x, y)
            } else {
                val x1 = (this.x + x) / 2
                val y1 = (this.y + y) / 2
                path.quadTo(this.x, this.y, x1, y1)
                this.x = x
                this.y = y
            }
        }
    }

    override fun reset() {
        super.reset()
        path.reset()
    }

    override fun transform(translateX: Float, translateY: Float, scale: Float) {
        for (index in 0 until points.size step 2) {
            // Each coordinate is rewritten in place, so x 10 with scale 2 and translateX 5 becomes
            // 25. The path is cleared afterwards because restore appends to it.
            points[index] = points[index].times(scale) + translateX
            points[index + 1] = points[index + 1].times(scale) + translateY
        }

        path.reset()
        restore()
    }

    fun simplify() {
        // The old path is cleared before the list is replaced, so restore does not append the
        // simplified stroke onto the previous one.
        reset()
        points = SimplifyUtils.simplifyArrayPoints(points).toMutableList()
        restore()
    }

    /**
     * Counts points, not floats: six floats give three points.
     */
    fun getPointsCount() = points.size / 2

    /**
     * Appends x and then y, keeping the flat pairs aligned.
     */
    private fun MutableList<Float>.add(x: Float, y: Float) {
        add(x)
        add(y)
    }

    companion object {
        const val NAME = "free_v3"
        private const val TOUCH_TOLERANCE = 0.3
    }
}
