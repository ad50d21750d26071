/*
 * Draws a half-size preview of a board, a background bitmap under a content bitmap, with a
 * rectangle that marks the visible area. Callers use setBitmaps first, then updateDimensions to
 * derive the scales and the rectangle size, then updateFocus on each pan or zoom. releaseBitmaps
 * runs on detach and drops both bitmaps.
 */
package com.zalrorex.liveboard.drawing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

class MiniMapView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private val paint = Paint()
    private var bitmap: Bitmap? = null
    private var backgroundBitmap: Bitmap? = null
    private var height = 0
    private var width = 0
    private var scale = 1.0f
    /**
     * The preview is always drawn at half the bitmap's pixel size, and the view's width and height
     * come from this.
     */
    private val desiredScale = 0.5f
    private var boarderWidth = 0f
    private var boarderHeight = 0f
    private val rectF = RectF()
    /**
     * It starts as true, so nothing is sized or drawn until setBitmaps receives bitmaps that are
     * not recycled.
     */
    private var isRecycled = true

    init {
        paint.strokeWidth = 2.0f
        paint.color = Color.BLACK
        paint.style = Paint.Style.STROKE
    }

    /** Sets the [Bitmap]s which should be drawn */
    fun setBitmaps(bitmap: Bitmap, backgroundBitmap: Bitmap) {
        this.bitmap = bitmap

        width = (bitmap.width * desiredScale).toInt()
        height = (bitmap.height * desiredScale).toInt()
        this.backgroundBitmap = backgroundBitmap
        isRecycled = bitmap.isRecycled || backgroundBitmap.isRecycled
    }

    /** Update the dimensions of the view */
    fun updateDimensions(
        availableSurfaceWidth: Int,
        availableSurfaceHeight: Int,
        pageWidth: Int,
        pageHeight: Int
    ) {
        if (isRecycled) {
            return
        }
        // This is the ratio of page size to preview size: a 4000 px page and a 2000 px bitmap give
        // 4000 / 2000 / 0.5 = 4. With a 1000 x 800 surface and a 4000 x 3000 page, surfaceScale is
        // min(0.25, 0.267) = 0.25, so the border is 1000 x 800 divided by 0.25 * 4.
        scale = pageWidth.toFloat() / bitmap!!.width / desiredScale
        // Minimal scale needed to show the complete board
        val minScale = availableSurfaceWidth.toFloat() / pageWidth.toFloat()
        val minScaleHeight = availableSurfaceHeight.toFloat() / pageHeight.toFloat()
        val surfaceScale = min(minScale, minScaleHeight)
        boarderWidth = availableSurfaceWidth / (surfaceScale * scale)
        boarderHeight = availableSurfaceHeight / (surfaceScale * scale)
        requestLayout()
    }

    /** Invalidate the view with an updated focus */
    fun updateFocus(x: Float, y: Float, scale: Float) {
        if (bitmap == null) return
        //The actual bitmap contains the content on a larger surface, which has an certain zoom level
        val left = x / (this.scale * scale)
        val top = y / (this.scale * scale)
        // Indexed assignment calls RectF.set(left, top, right, bottom).
        rectF[left, top, left + boarderWidth / scale] = top + boarderHeight / scale
        invalidate()
    }

    /** Release all references to [Bitmap]s */
    fun releaseBitmaps() {
        if (isRecycled) {
            return
        }
        isRecycled = true
        bitmap = null
        backgroundBitmap = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With no bitmap size, the default measurement runs, but the next line still applies the
        // stored width and height.
        if (width * height == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        if (isRecycled) return

        canvas.save()
        canvas.scale(desiredScale, desiredScale)
        canvas.drawBitmap(backgroundBitmap!!, 0f, 0f, paint)
        canvas.drawBitmap(bitmap!!, 0f, 0f, paint)
        canvas.restore()
        // These are drawn after restore, in unscaled view pixels, and the last call outlines the
        // whole view.
        canvas.drawRect(rectF, paint)
        canvas.drawRect(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), paint)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        releaseBitmaps()
    }

    fun hide() {
        // INVISIBLE is left alone, and show only restores from GONE.
        if (visibility == VISIBLE) {
            visibility = GONE
        }
    }

    fun show() {
        if (visibility == GONE) {
            visibility = VISIBLE
        }
    }
}
