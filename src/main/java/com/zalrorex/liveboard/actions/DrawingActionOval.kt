/*
 * Draws an oval inscribed in the inherited rectangle's normalized bounds, reusing one RectF;
 * editing, hit-testing and copying are all inherited.
 */
package com.zalrorex.liveboard.actions

import android.graphics.Canvas
import android.graphics.RectF

class DrawingActionOval(deserialized: Boolean) : DrawingActionRectangle(deserialized) {
    override val name: String = NAME
    private val ovalRect = RectF()

    companion object {
        const val NAME = "oval"
    }

    override fun draw(canvas: Canvas, scale: Float) {
        ovalRect.set(start, top, end, bottom)
        canvas.drawOval(ovalRect, paint)
    }
}
