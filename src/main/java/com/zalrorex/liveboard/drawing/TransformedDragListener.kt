/*
 * Adapts TouchHandler drag callbacks to a simpler Listener, mapping every coordinate through the
 * scale and translation entries of a 3x3 matrix value array before forwarding it. Move and finish
 * also forward the handler's initial and previous positions, mapped the same way. The class is
 * abstract and leaves the ScaleListener methods to subclasses.
 */
package com.zalrorex.liveboard.drawing

import android.graphics.Matrix

/**
 * The array is read on every call, so changes its owner writes into it apply from the next event.
 */
abstract class TransformedDragListener(
    private val transformationValues: FloatArray,
    private val listener: Listener
) : TouchHandler.DragListener, TouchHandler.ScaleListener {

    interface Listener {
        fun onSingleTapUp(x: Float, y: Float)
        fun onStartDrag(x: Float, y: Float)
        fun onMoveDrag(
            initialX: Float,
            initialY: Float,
            prevX: Float,
            prevY: Float,
            x: Float,
            y: Float,
        )

        fun onFinishDrag(
            initialX: Float,
            initialY: Float,
            prevX: Float,
            prevY: Float,
            x: Float,
            y: Float,
        )

        fun onCancelDrag()
    }

    override fun onSingleTapUp(handler: TouchHandler, x: Float, y: Float) {
        listener.onSingleTapUp(transformX(x), transformY(y))
    }

    override fun onStartDrag(handler: TouchHandler, x: Float, y: Float) {
        listener.onStartDrag(transformX(x), transformY(y))
    }

    /**
     * handler.prevX is still the point before this move, because TouchHandler updates it only
     * after this callback returns.
     */
    override fun onMoveDrag(handler: TouchHandler, x: Float, y: Float) {
        listener.onMoveDrag(
            transformX(handler.initialX),
            transformY(handler.initialY),
            transformX(handler.prevX),
            transformY(handler.prevY),
            transformX(x),
            transformY(y)
        )
    }

    override fun onFinishDrag(handler: TouchHandler, x: Float, y: Float) {
        listener.onFinishDrag(
            transformX(handler.initialX),
            transformY(handler.initialY),
            transformX(handler.prevX),
            transformY(handler.prevY),
            transformX(x),
            transformY(y)
        )
    }

    override fun onCancelDrag() {
        listener.onCancelDrag()
    }

    /**
     * Skew and perspective entries are ignored. Example: scale 2 and translation 10 map x 5 to 20.
     */
    private fun transformX(x: Float) = x * transformationValues[Matrix.MSCALE_X] + transformationValues[Matrix.MTRANS_X]
    private fun transformY(y: Float) = y * transformationValues[Matrix.MSCALE_Y] + transformationValues[Matrix.MTRANS_Y]
}
