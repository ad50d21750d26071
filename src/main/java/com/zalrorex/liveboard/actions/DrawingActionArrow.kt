/*
 * Draws a line from start to end, then two short barbs from the end point, each turned 30 degrees
 * to either side of the line and pointing back toward the start, so the arrowhead follows the
 * line's direction.
 */
package com.zalrorex.liveboard.actions

import android.graphics.Canvas
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

class DrawingActionArrow : DrawingActionLine {

    constructor(deserialized: Boolean) : super(deserialized)

    override val name = NAME

    override fun draw(canvas: Canvas, scale: Float) {
        canvas.drawLine(startX, startY, endX, endY, paint)
        val arrowHeadAngle = Math.PI / 6
        // Head length grows with stroke width: scale 1 and stroke 4 give 10 * (1 + 2) = 30.
        val arrowHeadLength = (10.0 * scale * (1.0 + (paint.strokeWidth / scale).toDouble().pow(0.5)))
        val angle = atan2((endY - startY).toDouble(), (endX - startX).toDouble())
        canvas.drawLine(endX, endY, (endX - arrowHeadLength * cos(angle - arrowHeadAngle)).toFloat(), (endY - arrowHeadLength * sin(angle - arrowHeadAngle)).toFloat(), paint)
        canvas.drawLine(endX, endY, (endX - arrowHeadLength * cos(angle + arrowHeadAngle)).toFloat(), (endY - arrowHeadLength * sin(angle + arrowHeadAngle)).toFloat(), paint)

    }

    companion object {
        const val NAME = "arrow"
    }

}
