/*
 * Builds a freehand stroke from touch events, keeping both the raw points and an Android Path
 * smoothed with quadratic curves. onTouchDown starts the stroke, onTouchMove extends it, and
 * onTouchUp ends it and records duration. restore rebuilds the path from the points, and transform
 * moves the points before rebuilding.
 */
package com.zalrorex.liveboard.actions

import android.graphics.Canvas
import android.graphics.Path

import androidx.compose.runtime.internal.StabilityInferred

import com.zalrorex.liveboard.network.data.actions.FreeLinePoint

import kotlin.math.abs

@StabilityInferred(parameters = 0)
open class DrawingActionFreeV2(
    deserialized: Boolean
) : DrawingAction(deserialized) {
    var points: MutableList<FreeLinePoint> = mutableListOf()
    private var startDrawingTime: Long = 0

    protected var mX = 0f
    private var mY = 0f
    private var mPath: Path = Path()
    private val mAdjustedPath = Path()

    override val name = NAME

    override fun draw(canvas: Canvas, scale: Float) {
        if (!mPath.isEmpty) {
            mAdjustedPath.reset()
            mAdjustedPath.addPath(mPath)
            canvas.drawPath(mAdjustedPath, paint)
        }
    }

    override fun onTouchDown(x: Float, y: Float) {
        points.clear()
        points.add(FreeLinePoint(x, y))

        mPath.reset()
        mPath.moveTo(x, y)
        mX = x
        mY = y
        startDrawingTime = System.currentTimeMillis()
    }

    override fun onTouchMove(x: Float, y: Float) {
        points.add(FreeLinePoint(x, y))

        // Each curve uses the previous point as control and ends at the midpoint of the previous
        // and new point: moving from (0, 0) to (4, 2), it ends at (2, 1).
        val x1 = (mX + x) / 2
        val y1 = (mY + y) / 2
        // A move under the tolerance on both axes still stores the point and advances mX and mY,
        // but adds no curve.
        if (abs(x - mX) >= TOUCH_TOLERANCE || abs(y - mY) >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, x1, y1)
        }
        mX = x
        mY = y
    }

    override fun onTouchUp(x: Float, y: Float) {
        // The end point is offset by one unit, so the final segment has length even when the
        // finger lifts where it went down.
        points.add(FreeLinePoint(x + 1, y + 1))
        mPath.lineTo(x + 1, y + 1)
        duration = (System.currentTimeMillis() - startDrawingTime)
    }

    override fun restore() {
        super.restore()
        // restore appends to mPath, so callers reset it first, as transform does. The first point
        // starts the path, the last is joined by a straight line, and the rest get midpoint curves
        // with no tolerance check.
        points.forEachIndexed { index, point ->
            val (x, y) = point

            if (index == 0) {
                mX = x
                mY = y
                mPath.moveTo(x, y)
            } else if (index == points.size - 1) {
                mPath.lineTo(x, y)
            } else {
                val x1 = (mX + x) / 2
                val y1 = (mY + y) / 2
                mPath.quadTo(mX, mY, x1, y1)
                mX = x
                mY = y
            }
        }

        // A single point gets a tiny line, such as (3, 4) to (3.1, 4.1), so the path is not empty.
        if (points.size == 1) {
            mPath.lineTo(mX + 0.1f, mY + 0.1f)
        }
    }

    override fun reset() {
        super.reset()
        mPath.reset()
    }

    override fun transform(translateX: Float, translateY: Float, scale: Float) {
        points.forEach {
            val x = it.x.times(scale) + translateX
            val y = it.y.times(scale) + translateY
            it.x = x
            it.y = y
        }

        mPath.reset()
        restore()
    }

    companion object {
        const val NAME = "free_v2"
        private const val TOUCH_TOLERANCE = 0.3
    }
}
