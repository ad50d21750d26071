/*
 * Lays out a list of keys in a grid, draws them, highlights the key under the finger and reports a
 * click when the finger lifts. onMeasure works out a wrap size from the widest key and the row
 * heights. layout then gives every key its bounds through repositionKeys, and onDraw paints each
 * key inside those bounds. When the content is taller than the view and scrolling is enabled, a
 * GestureDetector scrolls the view and an OverScroller drives flings. Adding or changing keys goes
 * through notifyKeysChanged unless the adds are batched between startBatchKeyAdds and
 * commitBatchKeyAdds.
 */
package com.zalrorex.liveboard.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.OverScroller
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.dpToPixel
import com.zalrorex.liveboard.util.spToPixel
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class KeysView : View {

    companion object {

        /**
         * Column count meaning all keys share a single row; setColumnsCount maps any count below 1
         * to this value.
         */
        const val COUNT_UNSPECIFIED = -1

    }

    //-------------------------//
    //      PRIVATE FIELDS     //
    //-------------------------//

    private val keys: MutableList<Key> = mutableListOf()
    /**
     * The same paint both measures text keys and draws them, so its text size drives the wrap
     * width and height as well as the rendering.
     */
    private val keyPaint: Paint = Paint()

    /**
     * While true, addKey only appends the key; commitBatchKeyAdds clears the flag and runs a
     * single notifyKeysChanged for the whole batch.
     */
    private var batchKeyAdds: Boolean = false

    private var columnCount: Int = COUNT_UNSPECIFIED

    private var keysHorizontalMargin: Int = dpToPixel(4f, context)
    private var keysVerticalMargin: Int = dpToPixel(4f, context)

    /**
     * Index into keys of the highlighted key, or -1 for none; it is cleared as soon as a scroll
     * starts, so a drag never ends in a click.
     */
    private var activeKeyIndex: Int = -1

    /**
     * Set by onMeasure: true when the height is imposed exactly, or when AT_MOST cuts the content
     * short. It decides whether repositionKeys may stretch rows and whether key changes can skip
     * requestLayout.
     */
    private var isHeightFixed: Boolean = false


    /**
     * Largest distance a fling may overscroll past either end.
     */
    private val overScrollY = dpToPixel(16f, context)

    private val scroller: OverScroller = OverScroller(context)
    private val gestureDetector: GestureDetector
    /**
     * Content height from calculateHeightWrap, refreshed on measure and on key changes; the scroll
     * range is this value minus the view height.
     */
    private var unspecifiedHeight: Int = 0
    /**
     * Becomes true once the detector scrolls during the current touch, so DOWN and MOVE skip hit
     * testing until UP or CANCEL.
     */
    private var scrollStarted: Boolean = false
    /**
     * When true and the height is fixed, rows are resized to fill the view height and scrolling
     * stays disabled.
     */
    private var fitHeight: Boolean = true

    //-------------------------//
    //      PUBLIC FIELDS      //
    //-------------------------//

    var keyListener: KeyListener? = null

    //-------------------------//
    //       CONSTRUCTORS      //
    //-------------------------//

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        keyPaint.textSize = spToPixel(20f, context)
        keyPaint.strokeWidth = dpToPixel(20f, context).toFloat()
        keyPaint.color = Color.parseColor("#252525")
        keyPaint.isAntiAlias = true

        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {

            override fun onDown(e: MotionEvent): Boolean {
                // Stops a running fling when a new touch begins; returning true keeps the detector
                // receiving the rest of the gesture.
                this@KeysView.scroller.forceFinished(true)
                return true
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
                // A negative range means the content fits inside the view, so there is nothing to
                // scroll.
                val scrollRange = this@KeysView.unspecifiedHeight - this@KeysView.height
                if (scrollRange < 0) {
                    return true
                }

                this@KeysView.scrollStarted = true
                this@KeysView.activeKeyIndex = -1
                // dy is the finger movement since the last event and is positive when the finger
                // moves up; the result is clamped to 0..scrollRange. Example: with a range of 300,
                // scrollY 290 and dy 25, the view scrolls to 300.
                scrollTo(0, max(0, min(scrollRange, this@KeysView.scrollY + dy.roundToInt())))
                return true
            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
                fling(dy.toInt())
                return true
            }

            // Reposts itself on each animation frame for as long as computeScrollOffset reports
            // the fling still moving.
            private val animationRunner = object : Runnable {

                override fun run() {
                    if (this@KeysView.scroller.isFinished) {
                        return
                    } else if (this@KeysView.scroller.computeScrollOffset()) {
                        // The scroller works on negated scroll positions
                        scrollTo(0, -this@KeysView.scroller.currY)
                        ViewCompat.postOnAnimation(this@KeysView, this)
                    }
                }

            }

            fun fling(velocity: Int) {
                val scrollRange = this@KeysView.unspecifiedHeight - this@KeysView.height
                if (scrollRange < 0) {
                    return
                }

                this@KeysView.scroller.forceFinished(true)
                // Start, bounds and velocity are all negated to match the scroller's convention.
                // Example: with a range of 500 and scrollY 100, the fling starts at -100, stays
                // between -500 and 0, and may overscroll vertically by overScrollY.
                this@KeysView.scroller.fling(0, -this@KeysView.scrollY, 0, velocity, 0, 0, -scrollRange, 0, 0, this@KeysView.overScrollY)
                ViewCompat.postOnAnimation(this@KeysView, animationRunner)
            }

        })

        // Scrolling starts disabled; setHeightFitted(false) turns it on, and onTouchEvent reads
        // the flag to decide whether to feed the gesture detector.
        setVerticalScrollBarEnabled(false)
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY)
    }


    //-------------------------//
    //     OVERRIDDEN METHODS  //
    //-------------------------//

    override fun computeVerticalScrollOffset(): Int {
        // An overscrolling fling can leave scrollY below zero, so the offset reported to the
        // scrollbar is clamped at 0.
        return max(0, super.computeVerticalScrollOffset())
    }

    /**
     * During overscroll the range grows by the overshoot, which makes the scrollbar thumb shrink.
     * Example: content 1000, bounds 400 and scrollY 650 give a range of 600, so this returns 1050.
     */
    override fun computeVerticalScrollRange(): Int {
        val viewBounds = height - paddingBottom - paddingTop

        if (unspecifiedHeight < viewBounds) {
            return viewBounds
        }

        val scrollOffset = scrollY
        val scrollRange = max(0, unspecifiedHeight - viewBounds)
        return when {
            scrollOffset < 0 -> {
                unspecifiedHeight - scrollOffset
            }
            scrollOffset > scrollRange -> {
                unspecifiedHeight + (scrollOffset - scrollRange)
            }
            else -> {
                unspecifiedHeight
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = when (MeasureSpec.getMode(widthMeasureSpec)) {
            MeasureSpec.AT_MOST -> {
                val w = MeasureSpec.getSize(widthMeasureSpec)
                val wrapWidth = calculateWidthWrap()
                // AT_MOST uses the wrap width, capped at the size the parent allows.
                if (wrapWidth > w) w else wrapWidth
            }
            MeasureSpec.UNSPECIFIED -> {
                calculateWidthWrap()
            }
            MeasureSpec.EXACTLY -> {
                MeasureSpec.getSize(widthMeasureSpec)
            }
            else -> {
                throw IllegalArgumentException("Unknown width mode")
            }
        }

        // Computed before the height is chosen because scrolling and notifyKeysChanged both rely
        // on it. Example: content 900 under AT_MOST 600 gives a height of 600, and isHeightFixed
        // becomes true.
        unspecifiedHeight = calculateHeightWrap()
        val height = when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.AT_MOST -> {
                val h = MeasureSpec.getSize(heightMeasureSpec)
                isHeightFixed = unspecifiedHeight > h
                if (unspecifiedHeight > h) h else unspecifiedHeight
            }
            MeasureSpec.UNSPECIFIED -> {
                isHeightFixed = false
                unspecifiedHeight
            }
            MeasureSpec.EXACTLY -> {
                isHeightFixed = true
                MeasureSpec.getSize(heightMeasureSpec)
            }
            else -> {
                throw IllegalArgumentException("Unknown height mode")
            }
        }

        setMeasuredDimension(width, height)
    }

    /**
     * Hooked on layout, so keys get their bounds again after every pass using the new left, top,
     * right and bottom.
     */
    override fun layout(l: Int, t: Int, r: Int, b: Int) {
        super.layout(l, t, r, b)
        repositionKeys()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isVerticalScrollBarEnabled) {
            gestureDetector.onTouchEvent(event)
        }

        when (event.action) {
            MotionEvent.ACTION_UP -> {
                // The range check covers keys being cleared while a finger is still down; the
                // highlight is dropped either way.
                if (activeKeyIndex != -1) {
                    if (activeKeyIndex >= 0 && activeKeyIndex < keys.size) {
                        keyListener?.onKeyClicked(keys[activeKeyIndex].id)
                    }

                    activeKeyIndex = -1
                    invalidate()
                }

                scrollStarted = false
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                if (activeKeyIndex != -1) {
                    activeKeyIndex = -1
                    invalidate()
                }

                scrollStarted = false
                return true
            }
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                if (scrollStarted) {
                    return true
                }

                val x = event.x.roundToInt()
                // Key bounds are in content coordinates, so the scroll offset is added to the
                // touch y.
                val y = event.y.roundToInt() + scrollY

                // The first key whose bounds contain the point becomes active, and the view is
                // redrawn only if the active key changed.
                for ((index, key) in keys.withIndex()) {
                    if (key.bounds.contains(x, y)) {
                        if (activeKeyIndex != index) {
                            activeKeyIndex = index
                            invalidate()
                        }

                        return true
                    }
                }

                if (activeKeyIndex != -1) {
                    activeKeyIndex = -1
                    invalidate()
                }
                return true
            }
        }

        return true
    }

    override fun onDraw(canvas: Canvas) {
        for ((index, key) in keys.withIndex()) {
            key.draw(canvas, keyPaint, activeKeyIndex == index)
        }
    }

    //-------------------------//
    //     PRIVATE METHODS     //
    //-------------------------//

    private fun calculateWidthWrap(): Int {
        // Unspecified columns put every key in one row.
        val columnCount = if (columnCount == COUNT_UNSPECIFIED) {
            keys.size
        } else {
            columnCount
        }

        // Keys in a row share one width, so the widest key sets the width of every column.
        var keyWidth = 0
        // Running sum of key margins for the current row; only the largest row sum is added to the
        // width.
        var rowMargins = 0
        var maxRowMargins = 0
        for ((index, key) in keys.withIndex()) {
            if (index % columnCount == 0) {
                rowMargins = 0
            }

            rowMargins += key.marginStart + key.marginEnd
            maxRowMargins = max(maxRowMargins, rowMargins)
            keyWidth = max(keyWidth, key.getWrapWidth(keyPaint))
        }

        // Example: 3 columns, widest key 80 and a key gap of 10 give 240 + 20, plus the row
        // margins and padding.
        return keyWidth * columnCount + keysHorizontalMargin * max(0, columnCount - 1) +
                maxRowMargins + paddingStart + paddingEnd
    }

    private fun calculateHeightWrap(): Int {
        val columnCount = if (columnCount == COUNT_UNSPECIFIED) {
            keys.size
        } else {
            columnCount
        }

        var height = 0
        var rowHeight = 0
        // Counts rows as they start, which gives the ceiling of keys divided by columns; each new
        // row adds the tallest key height seen so far, and the last row is added after the loop.
        var rows = 0
        for ((index, key) in keys.withIndex()) {
            if (index % columnCount == 0) {
                height += rowHeight
                ++rows
            }

            val keyHeight = key.getWrapHeight(keyPaint)
            if (keyHeight > rowHeight) {
                rowHeight = keyHeight
            }
        }

        // rows - 1 gaps, because vertical margins sit only between rows.
        return height + rowHeight + paddingTop + paddingBottom + keysVerticalMargin * (rows - 1)
    }

    private fun repositionKeys() {
        if (keys.size == 0) {
            return
        }

        val availableWidth = right - left - paddingStart - paddingEnd
        var top = paddingTop
        var keyHeight = 0
        val columnCount = if (columnCount == COUNT_UNSPECIFIED) {
            keys.size
        } else {
            columnCount
        }

        // In fitted mode every row shares one height so the rows fill the view. Example: available
        // height 400, 3 rows and a margin of 10 give (400 - 20) / 3 = 126.
        if (isHeightFixed && fitHeight) {
            val availableHeight = bottom - this.top - paddingTop - paddingBottom
            // Ceiling division, so a partly filled last row still counts as a row.
            val rowCount = (keys.size + columnCount - 1) / columnCount
            keyHeight = (availableHeight - keysVerticalMargin * (rowCount - 1)) / rowCount
        }

        var left = 0f
        var keyWidth = 0
        for ((index, key) in keys.withIndex()) {
            if (index % columnCount == 0) {
                if (index != 0) {
                    top += keyHeight + keysVerticalMargin
                    // Outside fitted mode the height resets, so each row advances by its own
                    // tallest key.
                    if (!(isHeightFixed && fitHeight)) {
                        keyHeight = 0
                    }
                }
                // Subtracts the margins of every key in this row, plus the gaps between them, from
                // the width.
                var columnWidth = availableWidth
                left = paddingStart.toFloat()
                for (i in (index until index + columnCount)) {
                    if (i >= keys.size) {
                        break
                    }

                    val innerKey = keys[i]
                    columnWidth -= if (i == index) {
                        innerKey.marginStart + innerKey.marginEnd
                    } else {
                        innerKey.marginStart + innerKey.marginEnd + keysHorizontalMargin
                    }
                }

                // Divides by columnCount even for a short last row, so its keys stay as wide as
                // those in full rows. Example: width 300, 3 keys, no margins and a gap of 10 give
                // 280 / 3 = 93.
                keyWidth = columnWidth / columnCount
            }

            val currentKeyHeight = if (isHeightFixed && fitHeight) {
                keyHeight
            } else {
                key.getWrapHeight(keyPaint)
            }

            // left is kept as a float and rounded only when bounds are set.
            left += key.marginStart
            key.setBounds(left.roundToInt(), top, (left + keyWidth).roundToInt(), top + currentKeyHeight)
            left += keyWidth + keysHorizontalMargin + key.marginEnd

            // Tracks the tallest key in the row so the next row's top moves past it.
            if (currentKeyHeight > keyHeight) {
                keyHeight = currentKeyHeight
            }
        }
    }

    private fun notifyKeysChanged() {
        // With a fixed height the view's size cannot change, so the content height is refreshed
        // and the keys are repositioned in place.
        if (isHeightFixed) {
            unspecifiedHeight = calculateHeightWrap()
            repositionKeys()
            invalidate()
        } else {
            val height = calculateHeightWrap()
            // Otherwise a relayout is requested only when the content grew past the last measured
            // height.
            if (unspecifiedHeight < height) {
                requestLayout()
            } else {
                repositionKeys()
                invalidate()
            }
        }
    }

    //-------------------------//
    //      PUBLIC METHODS     //
    //-------------------------//

    fun setHeightFitted(value: Boolean) {
        if (fitHeight == value) {
            return
        }

        fitHeight = value
        // Fitted mode turns scrolling off; unfitted mode turns it on so taller content can scroll.
        setVerticalScrollBarEnabled(!value)

        if (keys.size == 0) {
            return
        }

        // The fit flag only affects layout when the height is fixed, so only then are the keys
        // repositioned.
        if (isHeightFixed) {
            repositionKeys()
            invalidate()
        }
    }

    fun setColumnsCount(count: Int) {
        val columnCount = if (count < 1) COUNT_UNSPECIFIED else count
        if (this.columnCount == columnCount) {
            return
        }

        this.columnCount = columnCount
        if (keys.size == 0) {
            return
        }

        notifyKeysChanged()
    }

    fun clearKeys() {
        if (keys.size == 0) {
            return
        }

        keys.clear()
        // Scroll resets to the top so new keys start unscrolled.
        scrollY = 0
        unspecifiedHeight = 0
        if (isHeightFixed) {
            invalidate()
        } else {
            requestLayout()
        }
    }

    fun addKey(id: String, symbol: String, builder: ((TextKey) -> Unit)? = null) {
        val key = TextKey(id, symbol)
        // Every key gets the pressed-state selector and 8dp vertical padding; the builder runs
        // afterwards, so it can override these defaults before the key is added.
        key.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.selector_key_button)
        key.paddingTop = dpToPixel(8f, context)
        key.paddingBottom = key.paddingTop
        builder?.invoke(key)
        keys.add(key)

        if (batchKeyAdds) {
            return
        }

        notifyKeysChanged()
    }

    fun startBatchKeyAdds() {
        batchKeyAdds = true
    }

    fun commitBatchKeyAdds() {
        if (!batchKeyAdds) {
            return
        }

        batchKeyAdds = false
        notifyKeysChanged()
    }

    /**
     * Classes
     */

    abstract class Key(val id: String) {

        var backgroundDrawable: Drawable? = null

        var paddingStart: Int = 0

        var paddingTop: Int = 0

        var paddingEnd: Int = 0

        var paddingBottom: Int = 0

        var marginStart: Int = 0

        var marginEnd: Int = 0

        var bounds: Rect = Rect()

        fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
            bounds.set(left, top, right, bottom)
        }

        open fun getWrapWidth(paint: Paint): Int {
            return paddingStart + paddingEnd
        }

        open fun getWrapHeight(paint: Paint): Int {
            return paddingTop + paddingBottom
        }

        open fun draw(canvas: Canvas, paint: Paint, active: Boolean) {
            backgroundDrawable?.let { drawable ->
                drawable.setState(if (active) intArrayOf(android.R.attr.state_pressed) else intArrayOf())
                drawable.setBounds(bounds)
                drawable.draw(canvas)
            }
        }

    }

    class TextKey(id: String, val symbol: String) : Key(id) {

        override fun getWrapWidth(paint: Paint): Int {
            // Text width is rounded up so the glyphs are never clipped.
            return super.getWrapWidth(paint) + ceil(paint.measureText(symbol).toDouble()).toInt()
        }

        override fun getWrapHeight(paint: Paint): Int {
            return super.getWrapHeight(paint) + paint.fontMetricsInt.run {
                // Ascent is negative, so this difference is the full line height.
                descent - ascent
            }
        }

        override fun draw(canvas: Canvas, paint: Paint, active: Boolean) {
            super.draw(canvas, paint, active)

            val fontHeight: Float = paint.fontMetrics.run {
                descent - ascent
            }

            // Puts the baseline so the font box sits centred vertically. Example: top 0, height
            // 100, ascent -40 and descent 10 give a fontHeight of 50 and a baseline of 25 + 40 =
            // 65.
            val offsetY = bounds.top + (bounds.height() - fontHeight) / 2f - paint.fontMetrics.ascent

            // Centres the text horizontally by its measured width.
            canvas.drawText(symbol, bounds.left + (bounds.width() - paint.measureText(symbol)) / 2f, offsetY, paint)
        }

    }

    interface KeyListener {

        /**
         * Called on ACTION_UP with the id of the key highlighted when the finger lifted.
         */
        fun onKeyClicked(id: String)

    }

}
