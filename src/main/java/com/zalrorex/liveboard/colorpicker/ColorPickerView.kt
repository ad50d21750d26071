/*
 * Holds one colour as hue, saturation and value in a shared three-float array, and lets the user
 * drag it on a square and a vertical bar. onSizeChanged has to run before drawing or touching,
 * since it lays out both rectangles and builds the fixed hue gradient. onDraw rebuilds the
 * square's shader from the current hue on every frame and places both markers from the array. A
 * touch that starts inside one of the rectangles stays locked to it until the gesture ends; each
 * event writes the array and reports the resulting colour to the listener.
 */
package com.zalrorex.liveboard.colorpicker

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.zalrorex.liveboard.R

/**
 * Picks a colour by hue (the bar on the right) and by saturation and value (the square beside it).
 * The borderColor and sliderColor attributes colour the frames and the markers.
 */
class ColorPickerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    fun interface OnColorChangedListener {
        fun onColorChanged(newColor: Int)
    }

    /**
     * Hue in degrees (0 to 360), then saturation and value (0 to 1), the layout Color.colorToHSV
     * fills; the colour property, onDraw and onTouchEvent all read or write this one array.
     */
    private val hsv = floatArrayOf(0f, 0f, 0f)
    private val borderPaint = Paint().apply { style = Paint.Style.STROKE }
    private val sliderPaint = Paint().apply { style = Paint.Style.STROKE; strokeWidth = 2 * resources.displayMetrics.density }
    private val satValPaint = Paint()
    private val huePaint = Paint()
    private val satValRect = RectF()
    private val hueRect = RectF()
    /**
     * The rectangle the current gesture began in, or null between gestures; moves keep editing it
     * even after the finger leaves it.
     */
    private var tracking: RectF? = null

    var onColorChangedListener: OnColorChangedListener? = null

    init {
        // The frame and marker colours come from the XML attributes, with grey and dark grey as
        // defaults; recycle releases the typed array once both are read.
        val ta = context.obtainStyledAttributes(attrs, R.styleable.colorpickerview__ColorPickerView)
        borderPaint.color = ta.getColor(R.styleable.colorpickerview__ColorPickerView_borderColor, Color.GRAY)
        sliderPaint.color = ta.getColor(R.styleable.colorpickerview__ColorPickerView_sliderColor, Color.DKGRAY)
        ta.recycle()
    }

    /**
     * The getter rebuilds the colour from the array each time and is always opaque, so any alpha
     * passed to the setter is lost; the setter overwrites all three components and redraws.
     */
    var color: Int
        get() = Color.HSVToColor(hsv)
        set(value) {
            Color.colorToHSV(value, hsv)
            invalidate()
        }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The hue bar takes an eighth of the width and the gap half of that; for example, w = 400
        // gives a bar from 350 to 400 and a square from 0 to 325.
        val hueWidth = w / 8f
        val gap = hueWidth / 2
        satValRect.set(0f, 0f, w - hueWidth - gap, h.toFloat())
        hueRect.set(w - hueWidth, 0f, w.toFloat(), h.toFloat())
        // Seven stops run from hue 360 down to 0 in 60 degree steps, top to bottom, which matches
        // onDraw and onTouchEvent, where the top of the bar is 360 and the bottom 0.
        val hues = IntArray(7) { Color.HSVToColor(floatArrayOf(360f - it * 60f, 1f, 1f)) }
        huePaint.shader = LinearGradient(0f, hueRect.top, 0f, hueRect.bottom, hues, null, Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        // The square's corner colour is the current hue at full saturation and value. The
        // horizontal white-to-hue gradient multiplied by the vertical white-to-black one gives
        // saturation from left to right and value from top to bottom.
        val pure = Color.HSVToColor(floatArrayOf(hsv[0], 1f, 1f))
        satValPaint.shader = ComposeShader(
            LinearGradient(satValRect.left, 0f, satValRect.right, 0f, Color.WHITE, pure, Shader.TileMode.CLAMP),
            LinearGradient(0f, satValRect.top, 0f, satValRect.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP),
            PorterDuff.Mode.MULTIPLY
        )
        canvas.drawRect(satValRect, satValPaint)
        canvas.drawRect(satValRect, borderPaint)
        canvas.drawRect(hueRect, huePaint)
        canvas.drawRect(hueRect, borderPaint)
        // The marker positions invert the mapping in onTouchEvent; for example, saturation 0.5 and
        // value 0.25 on a 300 px square put the circle at x 150, y 225.
        val x = satValRect.left + hsv[1] * satValRect.width()
        val y = satValRect.top + (1 - hsv[2]) * satValRect.height()
        canvas.drawCircle(x, y, hueRect.width() / 4, sliderPaint)
        val hueY = hueRect.top + (1 - hsv[0] / 360f) * hueRect.height()
        canvas.drawLine(hueRect.left, hueY, hueRect.right, hueY, sliderPaint)
    }

    /**
     * Only a gesture whose ACTION_DOWN lands inside one of the rectangles is consumed; otherwise
     * false is returned and the view gets no more events of that gesture.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            tracking = listOf(satValRect, hueRect).firstOrNull { it.contains(event.x, event.y) }
        }
        val rect = tracking ?: return false
        // Clamping pins a drag past an edge to 0 or 1, so the array never leaves its valid range.
        val fx = ((event.x - rect.left) / rect.width()).coerceIn(0f, 1f)
        val fy = ((event.y - rect.top) / rect.height()).coerceIn(0f, 1f)
        // Identity comparison works because tracking always holds one of the two rectangle fields
        // themselves.
        if (rect === hueRect) {
            hsv[0] = 360f * (1 - fy)
        } else {
            hsv[1] = fx
            hsv[2] = 1 - fy
        }
        // Tracking is cleared only after the final event's position has been applied, so the
        // release point still counts.
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) tracking = null
        onColorChangedListener?.onColorChanged(color)
        invalidate()
        return true
    }
}
