/*
 * A temporary marker that holds a single point. Drawing, touch handling and transform do nothing,
 * so it only carries x and y, which invertPoints can map through a matrix.
 */
package com.zalrorex.liveboard.actions

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import com.zalrorex.liveboard.network.data.actions.Temporary

class DrawingActionPointDot(deserialized: Boolean) : DrawingAction(deserialized), Temporary {
    override val name: String = NAME
    var x = 0f
    var y = 0f

    companion object {
        const val NAME = "pointDot"
    }

    override fun draw(canvas: Canvas, scale: Float) {
    }

    override fun onTouchDown(x: Float, y: Float) {
    }

    override fun onTouchMove(x: Float, y: Float) {
    }

    override fun onTouchUp(x: Float, y: Float) {
    }

    override fun transform(translateX: Float, translateY: Float, scale: Float) {
    }

    override fun resetPaint() {
        super.resetPaint()
        paint.style = Paint.Style.FILL
    }

    /**
     * Maps (x, y) in place: a matrix translating by (10, 0) turns (5, 5) into (15, 5).
     */
    fun invertPoints(matrix: Matrix) {
        val point = floatArrayOf(x, y)
        matrix.mapPoints(point)
        x = point[0]
        y = point[1]
    }
}
