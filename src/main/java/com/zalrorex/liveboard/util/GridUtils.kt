package com.zalrorex.liveboard.util

import android.util.DisplayMetrics
import kotlin.math.ln
import kotlin.math.pow

object GridUtils {

    private const val BASE = 2
    private const val GRID_LINE_SPACING_MM = 5

    /**
     * Calculates the grid line distance based on the display DPI, the scale and the device DPI.
     */
    fun calculateLineDistance(
        displayMetrics: DisplayMetrics,
        scale: Float,
        deviceDpi: Float
    ): Double {
        val dpi = displayMetrics.xdpi
        val visualDpi = dpi * scale
        val baseLineDistance = deviceDpi * 0.75
        // Snaps spacing to powers of two: doubling visual DPI halves the distance. A ratio of 3
        // floors to 1, so power is -1 and spacing is halved.
        val power = Math.floor(ln(visualDpi / baseLineDistance) / ln(BASE.toDouble())).toInt() * -1
        return mmToPixel(GRID_LINE_SPACING_MM.toFloat(), displayMetrics) * BASE.toDouble().pow(power)
    }
}
