/*
 * Adds to the free-drawing stroke a name override and an outline-only paint, used to draw a
 * pointer circle at the current x, y whose diameter equals the stroke width.
 */
package com.zalrorex.liveboard.actions

import android.graphics.Canvas
import android.graphics.Paint

class DrawingActionEraseV3 : DrawingActionFreeV3 {

    constructor(deserialized: Boolean) : super(deserialized)

    override val name = NAME

    private val paintForCircle: Paint = Paint()

    init {
        paintForCircle.style = Paint.Style.STROKE
    }

    fun drawPointer(canvas: Canvas) {
        canvas.drawCircle(x, y,  paint.strokeWidth / 2, paintForCircle)
    }

    companion object {
        const val NAME = "erase_v3"
    }

}
