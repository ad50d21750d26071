/*
 * Draws a fixed-size preview of a page image with an optional padding strip along one side,
 * proportioned like the device screen. The constructor fixes the view size from the orientation
 * attribute and the display ratio. Callers supply the page size and image, then call updateSizes
 * with a side and percentage to lay out imageRect for the image and outRect for the strip. onDraw
 * paints the background, then the image, then the strip on top.
 */
package com.zalrorex.liveboard.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.data.Corner
import com.zalrorex.liveboard.util.dpToPixel
import com.zalrorex.liveboard.util.getDisplayHeight
import com.zalrorex.liveboard.util.getDisplayWidth
import kotlin.math.roundToInt

class BoardPreview(context: Context, attrs: AttributeSet) : View(context, attrs) {

    /**
     * Set once in init and never changed; onMeasure reports them, and updateSizes fits the page
     * into this box.
     */
    private var viewWidth: Int
    private var viewHeight: Int
    private var boarderColor: Int = context.resources.getColor(R.color.colorAccent)
    private var boarderFillColor: Int = Color.WHITE
    private val boarderPaint: Paint = Paint()
    /**
     * Padding strip on the chosen side; set to an empty rectangle to hide it.
     */
    private val outRect: Rect = Rect()
    private val imageRect: Rect = Rect()
    private val backgroundColor: Int = context.resources.getColor(R.color.drawing_view_boarder_color)
    // 1 - vertical, 2 - horizontal
    private val orientation: Int
    private var drawable: Drawable? = null
    private var pageWidth: Int = 0
    private var pageHeight: Int = 0
    /**
     * Length in pixels of the view's longer side.
     */
    private val maxSize: Int = context.resources.getDimension(R.dimen.import_pdf_option_preview_max_size).roundToInt()

    init {
        context.obtainStyledAttributes(attrs, R.styleable.BoardPreview).apply {
            // Any value other than 1 selects the horizontal layout.
            orientation = if (getInt(R.styleable.BoardPreview_android_orientation, 1) == 1) {
                1
            } else {
                2
            }
            recycle()
        }
        boarderPaint.strokeWidth = dpToPixel(context, 1f).toFloat()
        val displayRatio = getDisplayWidth(context) / getDisplayHeight(context).toFloat()
        // The short side is maxSize times the screen's short-to-long ratio, however the display is
        // held: a 1080x1920 screen (ratio 0.5625) with maxSize 300 gives 169x300 vertically or
        // 300x169 horizontally.
        if (orientation == 1) {
            viewWidth = (if (displayRatio < 1) {
                maxSize * displayRatio
            } else {
                maxSize / displayRatio
            }).roundToInt()
            viewHeight = maxSize
        } else {
            viewWidth = maxSize
            viewHeight = (if (displayRatio < 1) {
                viewWidth * displayRatio
            } else {
                viewWidth / displayRatio
            }).roundToInt()
        }
    }

    /**
     * Ignores the parent's measure specs.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(viewWidth, viewHeight)
    }

    /**
     * Bounds come from imageRect as it stands now, so an image set before the first effective
     * updateSizes gets zero-size bounds.
     */
    fun setDrawable(drawable: Drawable) {
        this.drawable = drawable.apply {
            bounds = imageRect
        }
        invalidate()
    }

    /**
     * Only stores the values; nothing is laid out or redrawn until updateSizes runs.
     */
    fun setPageSizes(pageWidth: Int, pageHeight: Int) {
        this.pageWidth = pageWidth
        this.pageHeight = pageHeight
    }

    fun updateSizes(corner: Corner, paddingPercent: Int) {
        // Also keeps the divisions below from dividing by zero.
        if (pageWidth == 0 || pageHeight == 0) {
            return
        }
        // Aspect ratio of page plus strip, with the strip adding paddingPercent of the height or
        // width using integer division: a 1000x1000 page at 20% TOP gives 1000/1200 ≈ 0.833.
        val ratio = when (corner) {
            Corner.TOP, Corner.BOTTOM -> pageWidth.toFloat() / (pageHeight + pageHeight * paddingPercent / 100)
            Corner.START, Corner.END -> (pageWidth + pageWidth * paddingPercent / 100).toFloat() / pageHeight
        }

        var fitWidth = viewWidth
        var fitHeight = viewHeight
        // Fit the combined shape inside the view without distortion; with a 169x300 view, 0.833 >
        // 0.563, so the width is kept and fitHeight = round(169/0.833) = 203.
        if (ratio > viewWidth / viewHeight.toFloat()) {
            // fit width
            fitHeight = (viewWidth / ratio).roundToInt()
        } else {
            // fit height
            fitWidth = (viewHeight * ratio).roundToInt()
        }

        val pageRatio = pageWidth / pageHeight.toFloat()
        // Size of the bare page along the strip's axis at the fitted scale; in the example, 169.
        val addition = when (corner) {
            Corner.TOP, Corner.BOTTOM -> fitWidth / pageRatio
            Corner.START, Corner.END -> fitHeight * pageRatio
        }
        // Strip thickness in pixels: 169 at 20% gives 34.
        val additionWidth = (addition * paddingPercent / 100).roundToInt()
        // Offsets that centre the fitted box: here 0 and (300-203)/2 = 48.
        val paddingX = (viewWidth - fitWidth) / 2
        val paddingY = (viewHeight - fitHeight) / 2
        // The strip takes additionWidth on the named side and the image gets the rest, so TOP in
        // the example gives outRect (0,48,169,82) and imageRect (0,82,169,251).
        when (corner) {
            Corner.TOP -> {
                imageRect.set(
                        paddingX,
                        paddingY + additionWidth,
                        paddingX + fitWidth,
                        paddingY + fitHeight
                )
                outRect.set(paddingX, paddingY, paddingX + fitWidth, paddingY + additionWidth)
            }
            Corner.BOTTOM -> {
                imageRect.set(
                        paddingX,
                        paddingY,
                        paddingX + fitWidth,
                        paddingY + fitHeight - additionWidth
                )
                outRect.set(
                        paddingX,
                        paddingY + fitHeight - additionWidth,
                        paddingX + fitWidth,
                        paddingY + fitHeight
                )
            }
            Corner.START -> {
                imageRect.set(
                        paddingX + additionWidth,
                        paddingY,
                        paddingX + fitWidth,
                        paddingY + fitHeight
                )
                outRect.set(paddingX, paddingY, paddingX + additionWidth, paddingY + fitHeight)
            }
            Corner.END -> {
                imageRect.set(
                        paddingX,
                        paddingY,
                        paddingX + fitWidth - additionWidth,
                        paddingY + fitHeight
                )
                outRect.set(
                        paddingX + fitWidth - additionWidth,
                        paddingY,
                        paddingX + fitWidth,
                        paddingY + fitHeight
                )
            }
        }
        // The outline is centred on the rectangle's edge, so insetting by half the stroke keeps it
        // inside the strip; a 1-pixel stroke gives stroke/2 = 0 and no inset.
        val stroke = boarderPaint.strokeWidth.roundToInt()
        // At 0% the strip is cleared so the isEmpty check in onDraw skips it.
        if (paddingPercent != 0) {
            if (outRect.width() > stroke && outRect.height() > stroke) {
                outRect.inset(stroke / 2, stroke / 2)
            }
        } else {
            // a trick to hide
            outRect.set(0, 0, 0, 0)
        }
        drawable?.bounds = imageRect
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(backgroundColor)
        drawable?.draw(canvas)
        if (!outRect.isEmpty) {
            // One Paint serves both passes, so style and colour are reset before each: a white
            // fill, then an accent outline.
            boarderPaint.style = Paint.Style.FILL
            boarderPaint.color = boarderFillColor
            canvas.drawRect(outRect, boarderPaint)
            boarderPaint.style = Paint.Style.STROKE
            boarderPaint.color = boarderColor
            canvas.drawRect(outRect, boarderPaint)
        }
    }
}
