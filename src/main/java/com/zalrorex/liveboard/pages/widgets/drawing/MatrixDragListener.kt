/*
 * Adapts TouchHandler drag callbacks into the coordinate space of matrix before passing them on to
 * a Listener. Each callback copies the handler's previous point, the new point and the gesture's
 * initial point into one reused array, maps all three through the current matrix and forwards the
 * first two; the mapped initial point is kept in initialX and initialY.
 */
package com.zalrorex.liveboard.pages.widgets.drawing

import android.graphics.Matrix
import com.zalrorex.liveboard.drawing.TouchHandler

class MatrixDragListener(
    var matrix: Matrix,
    private val listener: Listener) : TouchHandler.DragListener {

    var initialX: Float = 0f
    var initialY: Float = 0f

    /**
     * Pairs: previous point, current point, initial point.
     */
    private val points = FloatArray(6)

    override fun onSingleTapUp(handler: TouchHandler, x: Float, y: Float) {
        updatePoints(handler, x, y)
        // Tap and drag start report the mapped previous point from the handler, not the x and y
        // passed in.
        listener.onSingleTapUp(points[0], points[1])
    }

    override fun onStartDrag(handler: TouchHandler, x: Float, y: Float) {
        updatePoints(handler, x ,y)
        listener.onStartDrag(points[0], points[1])
    }

    override fun onMoveDrag(handler: TouchHandler, x: Float, y: Float) {
        updatePoints(handler, x ,y)
        listener.onMoveDrag(
            points[0],
            points[1],
            points[2],
            points[3]
        )
    }

    override fun onFinishDrag(handler: TouchHandler, x: Float, y: Float) {
        updatePoints(handler, x ,y)
        listener.onFinishDrag(points[0], points[1], points[2], points[3])
    }

    override fun onCancelDrag() {
        listener.onCancelDrag()
    }

    private fun updatePoints(touchHandler: TouchHandler, x: Float, y: Float){
        points[0] = touchHandler.prevX
        points[1] = touchHandler.prevY
        points[2] = x
        points[3] = y
        points[4] = touchHandler.initialX
        points[5] = touchHandler.initialY
        matrix.mapPoints(points)
        initialX = points[4]
        initialY = points[5]
    }

    interface Listener {
        fun onSingleTapUp(x: Float, y: Float)
        fun onStartDrag(x: Float, y: Float)
        fun onMoveDrag(prevX: Float, prevY: Float, x: Float, y: Float)
        fun onFinishDrag(prevX: Float, prevY: Float, x: Float, y: Float)
        fun onCancelDrag()
    }
}
