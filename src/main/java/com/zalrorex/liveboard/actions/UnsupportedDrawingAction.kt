/*
 * A drawing action that does nothing: touch handling, drawing and transforming are all empty, and
 * name is always null. jsonData is only a nullable string held for callers, and this class never
 * reads it.
 */
package com.zalrorex.liveboard.actions

import android.graphics.Canvas

class UnsupportedDrawingAction(deserialized: Boolean) : DrawingAction(deserialized) {

    var jsonData: String? = null

    override fun onTouchDown(x: Float, y: Float) {
    }

    override fun onTouchMove(x: Float, y: Float) {
    }

    override fun onTouchUp(x: Float, y: Float) {
    }

    override fun draw(canvas: Canvas, scale: Float) {
    }

    override fun transform(translateX: Float, translateY: Float, scale: Float) {
    }

    override val name: String?
        get() = null
}
