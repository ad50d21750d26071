/*
 * ViewDragHelper drives the swipe. Touches reach it unless drag is locked. It captures only the
 * main view and clamps it between paddingLeft (closed) and openLeft. On release, onViewReleased
 * settles the view through open or close. moveMainView either animates, with computeScroll
 * advancing each frame, or jumps by an offset. onLayout re-applies the open offset, so the
 * revealed state survives relayout.
 */
package com.zalrorex.liveboard.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.customview.widget.ViewDragHelper
import com.zalrorex.liveboard.R
import kotlin.math.abs

/**
 * A row whose main view (the last child) slides sideways to reveal the view under it (the first
 * child), such as buttons. dragFromEdge says from which edge the main view is dragged away
 * (0 = left, 1 = right, the default); open starts the row revealed.
 */
class SwipeRevealLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewGroup(context, attrs) {

    /**
     * Sets both the sign of the reveal offset and the edge the hidden view is laid out at.
     */
    private val dragFromRight: Boolean
    /**
     * Set before any move starts, so it reports the target state even while a slide is still
     * running.
     */
    private var revealed: Boolean
    private var dragLocked = false

    val isDragLocked: Boolean
        get() = dragLocked

    /**
     * The last child is drawn on top, which is why it is the one the finger moves.
     */
    private val mainView: View? get() = if (childCount > 0) getChildAt(childCount - 1) else null
    private val secondaryView: View? get() = if (childCount > 1) getChildAt(0) else null

    /**
     * This is 0 before measuring or without a second child, and then opening leaves the view where
     * closing would.
     */
    private val revealWidth: Int get() = secondaryView?.measuredWidth ?: 0

    /**
     * Example: with paddingLeft 16 and a hidden view 120 wide, opening from the right puts the
     * main view at -104, and from the left at 136.
     */
    private val openLeft: Int get() = paddingLeft + if (dragFromRight) -revealWidth else revealWidth

    private val dragHelper = ViewDragHelper.create(this, 1f, object : ViewDragHelper.Callback() {
        override fun tryCaptureView(child: View, pointerId: Int) = !dragLocked && child == mainView

        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int =
            if (dragFromRight) left.coerceIn(paddingLeft - revealWidth, paddingLeft)
            else left.coerceIn(paddingLeft, paddingLeft + revealWidth)

        override fun getViewHorizontalDragRange(child: View) = revealWidth

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            // Opens when more than half of the hidden view shows, or on a fling towards it.
            val shown = abs(releasedChild.left - paddingLeft)
            val towardsOpen = if (dragFromRight) xvel < 0 else xvel > 0
            // Any nonzero horizontal velocity decides by its direction alone. A release at rest
            // uses the halfway test: with 120 pixels, 61 shown opens and 60 closes.
            val open = if (abs(xvel) > 0f) towardsOpen else shown > revealWidth / 2
            if (open) open(true) else close(true)
        }
    })

    init {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.SwipeRevealLayout)
        // Any value other than 1 means dragging from the left.
        dragFromRight = ta.getInt(R.styleable.SwipeRevealLayout_dragFromEdge, 1) == 1
        revealed = ta.getBoolean(R.styleable.SwipeRevealLayout_open, false)
        ta.recycle()
    }

    fun isRevealed(): Boolean = revealed

    fun dragLock(lock: Boolean) {
        dragLocked = lock
    }

    fun open(animate: Boolean) = moveMainView(openLeft, animate, true)

    fun close(animate: Boolean) = moveMainView(paddingLeft, animate, false)

    private fun moveMainView(left: Int, animate: Boolean, open: Boolean) {
        revealed = open
        val main = mainView ?: return
        // Before layout there is nothing to slide between, so the view jumps straight to its
        // place.
        if (animate && isLaidOut) {
            // smoothSlideViewTo returns true while motion remains. The invalidation makes
            // computeScroll run on the next frame.
            if (dragHelper.smoothSlideViewTo(main, left, main.top)) ViewCompat.postInvalidateOnAnimation(this)
        } else {
            // Stops a slide in progress so it cannot carry the view away again after the jump.
            dragHelper.abort()
            // offsetLeftAndRight moves by a delta, so the current left is subtracted from the
            // target.
            main.offsetLeftAndRight(left - main.left)
        }
    }

    override fun computeScroll() {
        if (dragHelper.continueSettling(true)) ViewCompat.postInvalidateOnAnimation(this)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        !dragLocked && dragHelper.shouldInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While locked, the default View handling gets the events and the drag helper sees none of
        // them.
        if (dragLocked) return super.onTouchEvent(event)
        dragHelper.processTouchEvent(event)
        // Returning true keeps the rest of the gesture coming here after ACTION_DOWN.
        return true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = 0
        var height = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            // The children overlap, so the layout only needs the largest width and height.
            width = maxOf(width, child.measuredWidth)
            height = maxOf(height, child.measuredHeight)
        }
        setMeasuredDimension(
            resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // The hidden view sits at the edge the main view moves away from.
            val left = if (child != mainView && dragFromRight) width - paddingRight - child.measuredWidth else paddingLeft
            child.layout(left, paddingTop, left + child.measuredWidth, paddingTop + child.measuredHeight)
        }
        // Layout puts the main view back at paddingLeft, so an open row is shifted to openLeft
        // again.
        if (revealed) mainView?.let { it.offsetLeftAndRight(openLeft - it.left) }
    }
}
