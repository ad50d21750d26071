/*
 * Paints a page background in two steps. First it draws a line pattern chosen by type: "DOT" for
 * dash-painted rows, "GRID" for a square grid or "LINE" for horizontal rows, using the grid color
 * and spacing. Then it draws an optional Base64 image on top. Any other type draws no pattern.
 * Touch and transform calls do nothing.
 */
package com.zalrorex.liveboard.actions

import android.graphics.Canvas
import android.graphics.Color
import com.zalrorex.liveboard.util.DrawingUtils
import com.zalrorex.liveboard.util.ImageHelper

class ChangeBackgroundAction(deserialized: Boolean) : DrawingAction(deserialized) {

    // If not null uses the provided Base64 encoded bitmap as background
    var encodedImage: String? = null
    var backgroundColor = Color.WHITE
    var color: String? = null
    private var mType = "NONE"
    var startX: Int? = null
    var startY: Int? = null
    private var mGridLineSpacing: Float = 0.0f
    private var mGridColor: Int = 0
    var scale = 1.0f

    /**
     * Setting null stores "NONE", so mType is never null.
     */
    var type: String?
        get() = mType
        set(value) { mType = value ?: "NONE" }

    override val name: String = NAME

    fun setGridLineSpacing(gridLineSpacing: Float) {
        mGridLineSpacing = gridLineSpacing
    }

    fun setGridColor(dashColor: Int) {
        mGridColor = dashColor
    }

    override fun draw(canvas: Canvas, scale: Float) {

        when (mType) {
            "DOT" -> drawDash(canvas, scale)
            "GRID" -> drawGrid(canvas, scale)
            "LINE" -> drawLines(canvas, scale)
        }

        // The image is decoded on every draw, and nothing is drawn if decoding yields null. A
        // missing offset is computed once and then kept, which centers the image on the first
        // canvas. For example, a canvas 1080 wide and an image 600 wide give startX 240 for every
        // later draw.
        encodedImage?.let {

            val image = ImageHelper.decodeBase64(it) ?: return@let
            if (startX == null) {
                startX = (canvas.width - image.width)/2
            }
            if (startY == null) {
                startY = (canvas.height - image.height)/2
            }
            canvas.drawBitmap(image, startX!!.toFloat(), startY!!.toFloat(), null)
        }
    }

    private fun drawGrid(canvas: Canvas, scale: Float) {

        val paint = DrawingUtils.createGridPaint(mGridColor, scale)
        var y = mGridLineSpacing

        // The bounds divide the canvas size by the scale field, not by the scale argument, which
        // only feeds the paint. Spacing must be above zero, since the loop advances only by it.
        // For example, height 1000, scale 2 and spacing 50 draw rows at 50 through 450, which is 9
        // lines.
        while (y < canvas.height / this.scale) {
            val x1 = 0f
            val x2 = canvas.width / this.scale
            canvas.drawLine(x1, y, x2, y, paint)
            y += mGridLineSpacing
        }

        var x = mGridLineSpacing

        while (x < canvas.width / this.scale) {
            val y1 = 0f
            val y2 = canvas.height / this.scale
            canvas.drawLine(x, y1, x, y2, paint)
            x += mGridLineSpacing
        }
    }

    private fun drawLines(canvas: Canvas, scale: Float) {

        val paint = DrawingUtils.createGridPaint(mGridColor, scale)
        var y = mGridLineSpacing

        while (y < canvas.height / this.scale) {
            val x1 = 0f
            val x2 = canvas.width / this.scale
            canvas.drawLine(x1, y, x2, y, paint)
            y += mGridLineSpacing
        }
    }

    private fun drawDash(canvas: Canvas, scale: Float) {

        // Same rows as drawLines, but the dash paint also receives the spacing.
        val paint = DrawingUtils.createDashPaint(mGridColor, mGridLineSpacing, scale)
        var y = mGridLineSpacing

        while (y < canvas.height / this.scale) {
            val x1 = 0f
            val x2 = canvas.width / this.scale
            canvas.drawLine(x1, y, x2, y, paint)
            y += mGridLineSpacing
        }
    }

    override fun onTouchDown(x: Float, y: Float) {

    }

    override fun onTouchMove(x: Float, y: Float) {

    }

    override fun onTouchUp(x: Float, y: Float) {

    }

    override fun transform(translateX: Float, translateY: Float, scale: Float) {

    }

    companion object {
        const val NAME = "bg"
    }
}
