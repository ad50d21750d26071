/*
 * Draws a ring-shaped progress indicator whose gradient-coloured arc grows clockwise from the 3
 * o'clock position as the percentage rises, while a plain background arc fills the rest of the
 * circle. onBoundsChange builds the arc rectangle and the gradient, so it must run before draw.
 * setPercentage only stores the value that the next draw uses.
 */
package com.zalrorex.liveboard.drawables

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable

class DurationDrawable(
    private val width: Float,
    private val startColor: Int,
    private val endColor: Int,
    backgroundColor: Int
) : Drawable() {
    /**
     * Stroke paint for the progress arc; onBoundsChange gives it a sweep-gradient shader.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = width
        style = Paint.Style.STROKE
    }

    /**
     * Paints the unfilled part of the ring in the flat background colour, with the same stroke
     * width as the progress arc.
     */
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = width
        style = Paint.Style.STROKE
        color = backgroundColor
    }

    /**
     * Expected range is 0 to 100; draw divides it by 100.
     */
    private var percent = 0f
    private lateinit var drawBounds: RectF

    override fun onBoundsChange(bounds: Rect) {
        // Insetting by half the stroke width keeps the stroke, which is centred on the arc path,
        // inside the drawable's bounds.
        drawBounds = RectF(bounds).apply {
            inset(width / 2, width / 2)
        }
        // The positions 0 and 1 run startColor at angle 0 to endColor after a full turn clockwise.
        paint.shader = SweepGradient(
            bounds.width() / 2f, bounds.height() / 2f, intArrayOf(startColor, endColor),
            floatArrayOf(0f, 1f)
        )
    }

    override fun draw(canvas: Canvas) {
        // A negative sweep runs counter-clockwise from angle 0, so the two arcs meet without
        // overlapping. At percent 25, the progress arc covers 90 degrees clockwise and this arc
        // covers the other 270 degrees.
        canvas.drawArc(drawBounds, 0f, -360f * (1 - percent/100f), false,
            backgroundPaint
        )

        canvas.drawArc(drawBounds, 0f, 360f * percent/100f, false,
            paint
        )
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
       paint.colorFilter = colorFilter
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    fun setPercentage(percent: Float) {
        this.percent = percent
    }
}
