package com.zalrorex.liveboard.colorpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A panel filled with one colour inside a thin border; the colour picker dialog shows the old and
 * the new colour side by side with two of them.
 */
class ColorPanelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val borderPaint = Paint().apply { color = Color.GRAY }
    private val colorPaint = Paint()
    private val borderWidth = resources.displayMetrics.density

    var color: Int = Color.BLACK
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), borderPaint)
        colorPaint.color = color
        canvas.drawRect(borderWidth, borderWidth, width - borderWidth, height - borderWidth, colorPaint)
    }
}
