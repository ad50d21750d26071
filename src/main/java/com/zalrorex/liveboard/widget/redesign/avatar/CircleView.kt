/*
 * Draws a filled circle and then a 3dp ring in the same place, on top of the image content. Both
 * are centred and sized to the view's smaller side. Each color setter updates its paint and
 * redraws, and both colors start as 0, which is fully transparent.
 */
package com.zalrorex.liveboard.widget.redesign.avatar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.zalrorex.liveboard.util.dpToPixel

open class CircleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Setting a color updates the ring paint and redraws at once.
     */
    var strokeColor: Int = 0
        set(value) {
            field = value
            paint.color = value
            invalidate()
        }

    var fillColor: Int = 0
        set(value) {
            field = value
            fillPaint.color = value
            invalidate()
        }

    /**
     * The ring width is fixed at 3dp; only its color can change.
     */
    private val paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = 0
        strokeWidth = dpToPixel(3f, context).toFloat()
    }

    private val fillPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val cx = width / 2f
        val cy = height / 2f

        // The stroke is centred on the radius, so removing half its width keeps the ring inside
        // the view. Example: a 48x40 view with a 9px stroke gives 20 - 4.5 = 15.5.
        val radius = cx.coerceAtMost(cy) - paint.strokeWidth / 2

        // The fill is drawn first so the ring covers its edge.
        canvas.drawCircle(cx, cy, radius, fillPaint)
        canvas.drawCircle(cx, cy, radius, paint)
    }

}
