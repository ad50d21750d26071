package com.zalrorex.liveboard.util

import android.content.Context
import android.graphics.DashPathEffect
import android.graphics.Paint
import com.zalrorex.liveboard.R

object DrawingUtils {

    /**
     * Initializes default properties for the Paint object.
     *
     * @param paint The Paint object to initialize.
     */
    @JvmStatic
    fun initializePaintDefaults(paint: Paint) {
        // Round joins and caps keep freehand strokes smooth at corners and ends.
        paint.apply {
            isAntiAlias = true
            isDither = true
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }
    }

    /**
     * Creates a dashed Paint object with specific properties.
     *
     * @return The configured dashed Paint object.
     */
    fun createDashPaint(context: Context): Paint {
        return Paint().apply {
            strokeWidth = 4f
            style = Paint.Style.STROKE
            // 20 px dashes separated by 10 px gaps.
            pathEffect = DashPathEffect(floatArrayOf(20f, 10f), 0f)
            color = context.getColorFromAttribute(R.attr.colorPrimary105)
        }
    }

    /**
     * Creates a dashed line [Paint] with specified color, spacing, and scale.
     *
     * This method creates and configures a [Paint] object for drawing dashed lines
     * with the specified `color`, `spacing`, and `scale`. The paint is set with a
     * `DashPathEffect` to achieve the dashed appearance and has a width inversely
     * proportional to the `scale` to ensure visibility at different scales.
     *
     * @param color The color of the dashes.
     * @param spacing The space or period by which the dashes and the spaces between them repeat.
     * @param scale The scaling factor used to determine the width of the paint.
     * @return A configured [Paint] object ready for drawing dashed lines.
     */
    fun createDashPaint(color: Int, spacing: Float, scale: Float): Paint {
        // Dividing by scale keeps the on-screen width at 3 px at any zoom; scale 2 gives 1.5.
        val width = 3f / scale
        return Paint().apply {
            strokeWidth = width
            style = Paint.Style.STROKE
            // Intervals sum to spacing, so the pattern repeats every spacing units: a width-long
            // dash, then the remaining gap.
            pathEffect = DashPathEffect(floatArrayOf(width, spacing - width), 0f)
            this.color = color
        }
    }

    /**
     * Creates a new grid paint object with the specified color and scale.
     *
     * @param color The color of the grid lines.
     * @param scale The scale factor for the board.
     * @return A new [Paint] object with the specified properties for grid rendering.
     */
    fun createGridPaint(color: Int, scale: Float): Paint {
        return Paint().apply {
            // Width is scaled like the dashed paint so grid lines stay 3 px on screen; style stays
            // the default FILL.
            strokeWidth = 3 / scale
            this.color = color
            // Must follow the color assignment, since setting color also overwrites alpha.
            alpha = 51 // 20% opacity
        }
    }
}
