/*
 * A text element as a drawing action: it holds the text, its origin and a bounding box, draws the
 * text line by line with the shared paint, scales with the board and hit-tests against its box.
 */
package com.zalrorex.liveboard.actions

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

class DrawingActionText(deserialized: Boolean) : DrawingAction(deserialized), Draggable {
    companion object {
        const val NAME = "text"
    }

    override var isDragStarted = false

    override val name = NAME
    var text: String? = null
    var x = 0f
    var y = 0f

    var boxWidth = 0f
    var boxHeight = 0f
    private val lineHeight: Float
        get() = -paint.ascent() + paint.descent()

    override fun reset() {

    }

    override fun setStrokeWidth(strokeWidth: Float) {

    }

    override fun onTouchDown(x: Float, y: Float) {

    }

    override fun onTouchMove(x: Float, y: Float) {

    }

    override fun onTouchUp(x: Float, y: Float) {

    }


    override fun draw(canvas: Canvas, scale: Float) {
        text ?: return
        // The paint is saved here and restored after drawing, so the forced fill style, stroke
        // width and cleared xfermode do not affect later drawing with the same paint.
        val originalColor = paint.color
        val originalStrokeWidth = paint.strokeWidth
        val originalStyle = paint.style
        val originalXferMode = paint.xfermode
        paint.strokeWidth = 5f
        paint.xfermode = null
        paint.style = Paint.Style.FILL
        // Starting at minus fontMetrics.top puts the first line's top at y, and each line moves
        // down by lineHeight. Trailing empty lines are dropped.
        var lineY = -paint.fontMetrics.top
        text!!.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().forEach { str ->
            canvas.drawText(str.ifBlank { "" }, x, y + lineY, paint)
            lineY += lineHeight
        }
        paint.color = originalColor
        paint.strokeWidth = originalStrokeWidth
        paint.style = originalStyle
        paint.xfermode = originalXferMode

    }

    /**
     * Text size, origin and box all scale by the same factor, so the drawn text and its hit box
     * stay aligned.
     */
    override fun transform(translateX: Float, translateY: Float, scale: Float) {
        paint.textSize = paint.textSize * scale
        x = x * scale + translateX
        y = y * scale + translateY
        boxWidth *= scale
        boxHeight *= scale
    }

    override fun copy(): DrawingActionText {
        val copy = super.copy() as DrawingActionText
        copy.text = text
        copy.x = x
        copy.y = y
        copy.boxWidth = boxWidth
        copy.boxHeight = boxHeight
        return copy
    }

    fun contains(x: Float, y: Float): Boolean {
        // A zero-sized box never hits. With x 10, y 20 and a 100 by 40 box, the point (50, 30) is
        // inside.
        if (boxWidth == 0f || boxHeight == 0f)
            return false
        val boxRect = RectF(this.x, this.y, this.x + boxWidth, this.y + boxHeight)
        return boxRect.contains(x, y)
    }

}
