package com.zalrorex.liveboard.widget.redesign.avatar

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import kotlin.math.roundToInt

/**
 * A filled circle of the given width in pixels, outlined when strokeWidth is above 0.
 */
fun generateCircleDrawable(
    width: Float,
    circleColor: Int,
    strokeColor: Int,
    strokeWidth: Float,
): Drawable = GradientDrawable().apply {
    shape = GradientDrawable.OVAL
    setSize(width.roundToInt(), width.roundToInt())
    setColor(circleColor)
    if (strokeWidth > 0f) setStroke(strokeWidth.roundToInt(), strokeColor)
}
