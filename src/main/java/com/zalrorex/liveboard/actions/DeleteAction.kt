/*
 * Delete marker action: every hook, including resetPaint and setStrokeWidth, is a no-op, so it
 * never changes its paint or the canvas. Only its metadata matters.
 */
package com.zalrorex.liveboard.actions

import android.graphics.Canvas

class DeleteAction(deserialized: Boolean) : DrawingAction(deserialized) {

    override val name: String
        get() = NAME

    override fun draw(canvas: Canvas, scale: Float) {}

    override fun onTouchDown(x: Float, y: Float) {}

    override fun onTouchMove(x: Float, y: Float) {}

    override fun onTouchUp(x: Float, y: Float) {}

    override fun resetPaint() {}

    override fun setStrokeWidth(strokeWidth: Float) {}

    override fun transform(translateX: Float, translateY: Float, scale: Float) {}

    companion object {
        const val NAME = "delete"
    }
}
