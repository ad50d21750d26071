/*
 * A FrameLayout panel that slides in from one edge (animationGravity) by changing its translation.
 * Collapsed means shifted by its own size past that edge; for END it stops at width minus
 * peekSize. expand and collapse animate through the view's single shared ViewPropertyAnimator.
 * Drags move the panel and snap it at the halfway point on release; a fling toward the edge
 * collapses it with a speed-based duration. State is mirrored into isExpandedFlow and saved across
 * recreation. A layout listener centres the panel on an optional anchor, and every translation
 * change reports the part still inside the parent to a TranslationListener.
 */
package com.zalrorex.liveboard.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.widget.FrameLayout

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.dpToPixel

import kotlinx.coroutines.flow.MutableStateFlow

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

private const val NO_VELOCITY = -1f
private const val MIN_DRAG_TOLERANCE = 4f
private const val MIN_VELOCITY = 300f

class SwipeCollapsibleLayout : FrameLayout {
    /**
     * EXPANDED has translation 0; COLLAPSED has the edge offset that onSizeChanged and
     * adjustTranslation use.
     */
    enum class State {
        EXPANDED,
        COLLAPSED
    }

    /**
     * DRAG starts once a move passes dragTolerance. SCALE replaces it when a second pointer goes
     * down, so the next MOVE checks the tolerance again before dragging resumes.
     */
    private enum class TouchType {
        DRAG, SCALE, NONE
    }

    /**
     * Fed from both onInterceptTouchEvent and onTouchEvent; only onFling is overridden.
     */
    private var gestureDetector: GestureDetector = GestureDetector(context, GestureListener())
    /**
     * Raw screen position of the last applied move, so each MOVE adds only the new delta.
     */
    private var previousDragX = 0f
    private var previousDragY = 0f
    /**
     * View-local position of the DOWN seen while intercepting, used to find the drag direction.
     */
    private var initialInterceptX = 0f
    private var initialInterceptY = 0f
    /**
     * Raw position of the DOWN, used for the tolerance test before a drag starts.
     */
    private var initialX = 0f
    private var initialY = 0f

    /**
     * Horizontal margin kept from the parent's sides when TOP or BOTTOM panels are clamped to an
     * anchor.
     */
    private var _14dp = dpToPixel(14f, context)
    /**
     * 4dp in pixels; for example 8px at density 2.
     */
    private var dragTolerance =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, context.resources.displayMetrics)
    /**
     * Changed through setState so isExpandedFlow follows.
     */
    private var state = State.COLLAPSED
    private var touchType = TouchType.NONE
    private var anchor: View? = null
    /**
     * Read from the parent once, the first time the layout listener runs with an anchor, and not
     * refreshed after that.
     */
    private var parentWidth = 0
    private var parentHeight = 0
    /**
     * Only TOP, BOTTOM, START and END are handled; expand and collapse throw for any other value.
     */
    private var animationGravity: Int = Gravity.BOTTOM
    private var interceptTouchEnabled = false
    private var swipeEnabled = true
    /**
     * Used only with END gravity. When it is zero, a collapsed panel is set to GONE; otherwise
     * that strip stays on screen.
     */
    private var peekSize = 0f
    /**
     * Duration in ms for a full-length slide; shorter slides are scaled down from it.
     */
    private var animationDuration: Long = 300
    /**
     * Lowest speed, 300dp per second in pixels, used for a fling collapse.
     */
    private val minVelocity =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300f, resources.displayMetrics)
    private var widthMeasureSpec = LayoutParams.WRAP_CONTENT
    private var heightMeasureSpec = LayoutParams.WRAP_CONTENT
    /**
     * Makes the first expand measure the panel and park it off-screen, so it slides in instead of
     * jumping.
     */
    private var firstRun = true
    var translationListener: TranslationListener? = null

    /**
     * Starts false, because state is already COLLAPSED when this initializer runs.
     */
    val isExpandedFlow: MutableStateFlow<Boolean> = MutableStateFlow(isExpanded())

    /**
     * Reads no attributes, so the fields keep their defaults: collapsed to BOTTOM with visibility
     * unchanged.
     */
    constructor(context: Context) : super(context)

    /**
     * The init block below has already run by this point, so the layout listener is registered
     * before these attributes are read.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val arr = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.SwipeCollapsibleLayout,
            0,
            0
        )
        try {
            animationGravity =
                arr.getInt(R.styleable.SwipeCollapsibleLayout_animation_gravity, Gravity.BOTTOM)
            interceptTouchEnabled =
                arr.getBoolean(R.styleable.SwipeCollapsibleLayout_interceptTouchEnabled, false)
            swipeEnabled = arr.getBoolean(R.styleable.SwipeCollapsibleLayout_swipeEnabled, true)
            peekSize = arr.getDimension(R.styleable.SwipeCollapsibleLayout_peekSize, 0f)
            val expand =
                arr.getBoolean(R.styleable.SwipeCollapsibleLayout_expanded, false)
            if (expand) {
                setState(State.EXPANDED)
                visibility = VISIBLE
            } else {
                // Assigning and then calling setState still pushes the collapsed value into
                // isExpandedFlow.
                state = State
                    .COLLAPSED
                setState(state)
                // With no peek strip, a collapsed panel is hidden from the start.
                if (peekSize == 0f) visibility = GONE
            }
        } finally {
            arr.recycle()
        }
    }

    /**
     * A StateFlow ignores a value equal to its current one, so a repeated state emits nothing.
     */
    private fun setState(value: State) {
        state = value
        isExpandedFlow.value = isExpanded()
    }

    init {
        // Keeps the layout aligned with the anchor view and clamped inside the parent
        addOnLayoutChangeListener { v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int ->
            run {
                val anchorView = anchor
                // Alignment runs only while the panel is visible and expand(anchor) has given it
                // an anchor.
                if (visibility != GONE && visibility != INVISIBLE && anchorView != null) {
                    val anchorLocation = IntArray(2)
                    anchorView.getLocationOnScreen(anchorLocation)

                    val swipeCollapsibleLayoutLocation = IntArray(2)
                    getLocationOnScreen(swipeCollapsibleLayoutLocation)
                    // Subtracting the current translation gives the laid-out position, so the new
                    // translation is computed from scratch rather than added to the old one.
                    swipeCollapsibleLayoutLocation[0] -= translationX.toInt()
                    swipeCollapsibleLayoutLocation[1] -= translationY.toInt()

                    if (parentWidth == 0 || parentHeight == 0) {
                        parentWidth = (parent as View).width
                        parentHeight = (parent as View).height
                    }
                    when (animationGravity) {
                        // The panel slides vertically, so it is aligned horizontally: centred on
                        // the anchor, then clamped to the parent's width minus _14dp on each side.
                        // Example: anchor at screen x 500 and 40 wide, panel laid out at x 0 and
                        // 200 wide. translationX = 500 - 0 - 80 = 420, so both centres sit at 520.
                        // With a 600px parent and _14dp of 42, x is cut to 358.
                        Gravity.TOP -> {
                            translationX =
                                (anchorLocation[0] - swipeCollapsibleLayoutLocation[0] - (measuredWidth - anchorView.width) / 2).toFloat()
                            if (x < _14dp) {
                                x = _14dp.toFloat()
                                return@addOnLayoutChangeListener
                            } else if (x > parentWidth - measuredWidth - _14dp) {
                                x = (parentWidth - measuredWidth - _14dp).toFloat()
                                return@addOnLayoutChangeListener
                            }
                        }

                        Gravity.BOTTOM -> {
                            translationX =
                                (anchorLocation[0] - swipeCollapsibleLayoutLocation[0] - (measuredWidth - anchorView.width) / 2).toFloat()
                            if (x < _14dp) {
                                x = _14dp.toFloat()
                                return@addOnLayoutChangeListener
                            } else if (x > parentWidth - measuredWidth - _14dp) {
                                x = (parentWidth - measuredWidth - _14dp).toFloat()
                                return@addOnLayoutChangeListener
                            }
                        }

                        // The panel slides horizontally, so it is centred vertically on the anchor
                        // and clamped to the parent's height with no margin.
                        Gravity.START -> {
                            translationY =
                                (anchorLocation[1] - swipeCollapsibleLayoutLocation[1] - (measuredHeight - anchorView.height) / 2).toFloat()
                            if (y < 0) {
                                y = 0f
                                return@addOnLayoutChangeListener
                            } else if (y > parentHeight - measuredHeight) {
                                y = (parentHeight - measuredHeight).toFloat()
                                return@addOnLayoutChangeListener
                            }
                        }

                        Gravity.END -> {
                            translationY =
                                (anchorLocation[1] - swipeCollapsibleLayoutLocation[1] - (measuredHeight - anchorView.height) / 2).toFloat()
                            if (y < 0) {
                                y = 0f
                                return@addOnLayoutChangeListener
                            } else if (y > parentHeight - measuredHeight) {
                                y = (parentHeight - measuredHeight).toFloat()
                                return@addOnLayoutChangeListener
                            }
                        }
                    }
                }
            }
        }

        // ViewPropertyAnimator changes translation without calling the overridden setters, so this
        // per-frame listener keeps the reported visible size current during animations.
        animate().setUpdateListener { postTransformation() }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        this.widthMeasureSpec = widthMeasureSpec
        this.heightMeasureSpec = heightMeasureSpec
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        postTransformation()
    }

    override fun setTranslationX(translationX: Float) {
        super.setTranslationX(translationX)
        postTransformation()
    }

    override fun setTranslationY(translationY: Float) {
        super.setTranslationY(translationY)
        postTransformation()
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // Only hiding reports here, and it reports zero size; showing is reported by the next
        // layout or translation change.
        if (visibility != VISIBLE) {
            postTransformation()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // While collapsed, a size change moves the panel again so it stays exactly one size past
        // its edge. Example: END with width 300 and peekSize 40 gives translationX 260, leaving
        // 40px in place.
        if (state == State.COLLAPSED) {
            when (animationGravity) {
                Gravity.TOP -> {
                    translationY = (-measuredHeight).toFloat()
                }

                Gravity.BOTTOM -> {
                    translationY = measuredHeight.toFloat()
                }

                Gravity.START -> {
                    translationX = (-measuredWidth).toFloat()
                }

                Gravity.END -> {
                    translationX = (measuredWidth - peekSize)
                }
            }
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // When disabled, child views get touches as a plain FrameLayout would give them.
        if (!interceptTouchEnabled) {
            return super.onInterceptTouchEvent(event)
        }
        // Feeding the detector here lets a fling see the DOWN that started the gesture, even if a
        // child took it.
        gestureDetector.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                initialInterceptX = event.x
                initialInterceptY = event.y
            }

            MotionEvent.ACTION_MOVE -> {
                val direction = detectDirection(event, initialInterceptX, initialInterceptY)
                // Any move whose main direction points toward the collapse edge takes the gesture
                // from the children. No tolerance applies here. Example: for BOTTOM gravity, a
                // downward move with |dy| > |dx|.
                if (direction == animationGravity) {
                    return true
                }
            }
        }
        return super.onInterceptTouchEvent(event)
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state == null) return
        // The saved flag is applied as the XML attribute is, without animation.
        if (state is SavedState) {
            super.onRestoreInstanceState(state.superState)
            if (state.isExpanded) {
                setState(State.EXPANDED)
                visibility = VISIBLE
            } else {
                setState(State.COLLAPSED)
                if (peekSize == 0f) visibility = GONE
            }
            return
        }
        super.onRestoreInstanceState(state)
    }

    override fun onSaveInstanceState(): Parcelable? {
        // Returns null with no flag when the superclass saves no state.
        val tempSuperState = super.onSaveInstanceState() ?: return null
        val superState = tempSuperState
        val state = SavedState(superState)
        state.isExpanded = isExpanded()
        return state
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // All events are consumed even when swiping is off; they just don't move the panel.
        if (!swipeEnabled) return true
        // On UP the detector runs first, so a fling collapse resets touchType to NONE and the
        // halfway snap below is skipped.
        gestureDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Raw coordinates are used because the panel moves under the finger, and
                // view-local values would shift with it.
                initialX = event.rawX
                initialY = event.rawY
            }

            MotionEvent.ACTION_POINTER_DOWN -> touchType = TouchType.SCALE
            // When one of two pointers lifts, dragging stops and the start point and baseline
            // move, so another tolerance-sized move is needed to drag again.
            MotionEvent.ACTION_POINTER_UP -> if (event.pointerCount == 2) {
                touchType = TouchType.NONE
                previousDragX = if (event.actionIndex == 0) event.getX(1) else event.rawX
                previousDragY = if (event.actionIndex == 0) event.getY(1) else event.rawY
                initialX = previousDragX
                initialY = previousDragY
            }

            MotionEvent.ACTION_MOVE -> if (touchType == TouchType.DRAG) {
                // Adds the raw delta along the slide axis. Example: BOTTOM with previousDragY 800
                // and rawY 830 moves y down by 30; adjustTranslation then keeps it in range.
                when (animationGravity) {
                    Gravity.TOP -> {
                        y = (y + (event.rawY - previousDragY))
                    }

                    Gravity.BOTTOM -> {
                        y = (y + (event.rawY - previousDragY))
                    }

                    Gravity.END, Gravity.START -> {
                        x = (x + (event.rawX - previousDragX))
                    }
                }
                adjustTranslation()
                previousDragX = event.rawX
                previousDragY = event.rawY
            } else {
                // Either axis past the tolerance starts a drag. The baseline is set to the current
                // point, so the first drag move doesn't jump by the tolerance.
                if (Math.abs(event.rawX - initialX) > dragTolerance || Math.abs(event.rawY - initialY) > dragTolerance) {
                    touchType = TouchType.DRAG
                    previousDragX = event.rawX
                    previousDragY = event.rawY
                }
            }

            MotionEvent.ACTION_UP -> {
                // After a drag, the panel expands if it is less than halfway to its collapsed
                // offset and collapses otherwise. Example: BOTTOM with height 400: translationY
                // 150 < 200 expands and 250 collapses. The halves use integer division.
                if (touchType == TouchType.DRAG) {
                    when (animationGravity) {
                        Gravity.TOP -> {
                            if (translationY > -measuredHeight / 2) {
                                expand()
                            } else {
                                collapse()
                            }
                        }

                        Gravity.BOTTOM -> {
                            if (translationY < measuredHeight / 2) {
                                expand()
                            } else {
                                collapse()
                            }
                        }

                        Gravity.START -> {
                            if (translationX > -measuredWidth / 2) {
                                expand()
                            } else {
                                collapse()
                            }
                        }

                        Gravity.END -> {
                            if (translationX < (measuredWidth - peekSize) / 2) {
                                expand()
                            } else {
                                collapse()
                            }
                        }
                    }
                }
                touchType = TouchType.NONE
            }
        }
        return true
    }

    /**
     * Clamps translation between expanded (0) and collapsed: TOP [-h, 0], BOTTOM [0, h], START
     * [-w, 0], END [0, w - peekSize].
     */
    private fun adjustTranslation() {
        when (animationGravity) {
            Gravity.TOP -> {
                if (translationY > 0) {
                    translationY = 0f
                } else if (translationY < -measuredHeight) {
                    translationY = (-measuredHeight).toFloat()
                }
            }

            Gravity.BOTTOM -> {
                if (translationY < 0) {
                    translationY = 0f
                } else if (translationY > measuredHeight) {
                    translationY = measuredHeight.toFloat()
                }
            }

            Gravity.START -> {
                if (translationX > 0) {
                    translationX = 0f
                } else if (translationX < -measuredWidth) {
                    translationX = (-measuredWidth).toFloat()
                }
            }

            Gravity.END -> {
                if (translationX < 0) {
                    translationX = 0f
                } else if (translationX > measuredWidth - peekSize) {
                    translationX = measuredWidth - peekSize
                }
            }
        }
    }

    /**
     * Returns the edge along the larger axis of movement. Ties, including no movement, count as
     * vertical, and dy 0 gives TOP. Example: dx 10, dy -3 gives END.
     */
    private fun detectDirection(currentEvent: MotionEvent, initialX: Float, initialY: Float): Int {
        val dx = currentEvent.x - initialX
        val dy = currentEvent.y - initialY
        return if (abs(dx) > abs(dy)) {
            if (dx > 0) Gravity.END else Gravity.START
        } else {
            if (dy > 0) Gravity.BOTTOM else Gravity.TOP
        }
    }

    /**
     * Follows state, which changes when expand or collapse starts, not when the animation ends.
     */
    fun isExpanded(): Boolean {
        return state === State.EXPANDED
    }

    /**
     * Affects only onTouchEvent; intercepting still follows interceptTouchEnabled.
     */
    fun setEnableTouch(isEnable: Boolean) {
        this.swipeEnabled = isEnable
    }

    fun expand(actionCompleteListener: (() -> Unit)? = null) {
        // A drag changes translation without changing state, so a drag also lets the panel animate
        // back to the state it already has.
        if (touchType == TouchType.DRAG || state !== State.EXPANDED) {
            if (firstRun) {
                val lp = layoutParams
                // The view may not have been measured yet; the translation needs its real size to
                // start off-screen.
                if (lp != null) {
                    // The layout params become specs against the parent's size, as a parent
                    // measures its child.
                    val parentView = parent as View
                    measure(
                        ViewGroup.getChildMeasureSpec(MeasureSpec.makeMeasureSpec(parentView.width, MeasureSpec.EXACTLY), 0, lp.width),
                        ViewGroup.getChildMeasureSpec(MeasureSpec.makeMeasureSpec(parentView.height, MeasureSpec.EXACTLY), 0, lp.height)
                    )
                    when (animationGravity) {
                        Gravity.TOP -> {
                            translationY = (-measuredHeight).toFloat()
                        }

                        Gravity.BOTTOM -> {
                            translationY = measuredHeight.toFloat()
                        }

                        Gravity.START -> {
                            translationX = (-measuredWidth).toFloat()
                        }

                        Gravity.END -> {
                            translationX = (measuredWidth - peekSize)
                        }
                    }
                }
                // Cleared even when layoutParams is null, so the off-screen parking is tried only
                // once.
                firstRun = false
            }
            // animate() returns the same animator each time, so this stops a running collapse and
            // setListener replaces its listener. The collapse's end runs here, before the view is
            // shown again.
            animate().cancel()
            setState(State.EXPANDED)
            visibility = VISIBLE
            // No duration is set here, so the animator keeps its current one: animationDuration
            // once a collapse has ended or setAnimationDuration has run.
            val animator = when (animationGravity) {
                Gravity.TOP, Gravity.BOTTOM -> animate().translationY(0f)
                Gravity.START, Gravity.END -> animate().translationX(0f)
                else -> throw IllegalArgumentException("not supported gravity: $animationGravity")
            }
            animator.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Also runs when a later collapse cancels this animation, unless collapse
                    // first removes this listener.
                    setState(State.EXPANDED)
                    actionCompleteListener?.invoke()
                }
            })
        }
    }

    /**
     * The layout listener uses the stored anchor to centre the panel at the next layout change.
     */
    fun expand(anchor: View) {
        this.anchor = anchor
        expand()
    }

    fun collapse() {
        // -1 means no fling speed, so the duration is scaled from the distance left.
        collapse(-1f)
    }

    /**
     * State is set before the animation, so isExpanded and isExpandedFlow turn false at once.
     * Example: BOTTOM with height 400, translationY 100 and animationDuration 300: the distance is
     * 300, giving 300 / 400 * 300 = 225 ms. A 2000 px/s fling gives 300 / 2 = 150 ms. Negative
     * results become 0.
     */
    private fun collapse(velocity: Float) {
        if (touchType == TouchType.DRAG || state !== State.COLLAPSED) {
            setState(State.COLLAPSED)

            // A running expand is stopped without its end listener, which would mark the view
            // expanded again and report the expand as done.
            animate().setListener(null).cancel()

            // Duration is proportional to the remaining distance, or derived from the fling velocity
            val animator: ViewPropertyAnimator = when (animationGravity) {
                Gravity.TOP -> {
                    val distance = measuredHeight + translationY
                    val duration = (if (velocity == -1f) {
                        distance / measuredHeight * animationDuration
                    } else {
                        distance / (velocity / 1000)
                    }).toLong()
                    animate().translationY(-measuredHeight.toFloat()).setDuration(if (duration < 0) 0L else duration)
                }

                Gravity.BOTTOM -> {
                    val distance = measuredHeight - translationY
                    val duration = (if (velocity == -1f) {
                        distance / measuredHeight * animationDuration
                    } else {
                        distance / (velocity / 1000)
                    }).toLong()
                    animate()
                        .translationY(measuredHeight.toFloat()).setDuration(if (duration < 0) 0L else duration)
                }

                Gravity.START -> {
                    val distance = measuredWidth + translationX
                    val duration = (if (velocity == -1f) {
                        distance / measuredWidth * animationDuration
                    } else {
                        distance / (velocity / 1000)
                    }).toLong()
                    animate()
                        .translationX((-measuredWidth).toFloat()).setDuration(if (duration < 0) 0L else duration)
                }

                Gravity.END -> {
                    val distance = measuredWidth - peekSize - translationX
                    val duration = (if (velocity == -1f) {
                        distance / measuredWidth * animationDuration
                    } else {
                        distance / (velocity / 1000)
                    }).toLong()
                    animate()
                        .translationX((measuredWidth - peekSize)).setDuration(if (duration < 0) 0L else duration)
                }

                else -> throw IllegalArgumentException("not supported gravity: $animationGravity")
            }
            animator.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // A velocity-based duration stays on the shared animator, so it is reset to
                    // animationDuration for the next expand.
                    if (peekSize == 0f) visibility = GONE
                    animate().setDuration(animationDuration)
                }
            })
        }
    }

    /**
     * Also set on the shared animator, because expand uses the animator's current duration.
     */
    fun setAnimationDuration(duration: Long) {
        animationDuration = duration
        animate().setDuration(duration)
    }

    /**
     * Reports how much of the panel lies within the parent's bounds along each axis, using x and
     * y, which include translation. Example: parent 1000 wide, x 900, width 300 gives min(1000,
     * 1200) - max(0, 900) = 100. A parent that is not a View reports the full size, and a panel
     * that is not visible reports 0.
     */
    private fun postTransformation() {
        translationListener?.also { listener ->
            if (visibility != VISIBLE) {
                listener.visibleWidth = 0
                listener.visibleHeight = 0
                return@postTransformation
            }

            val parent = parent
            if (parent !is View) {
                listener.visibleWidth = width
                listener.visibleHeight = height
                return@postTransformation
            }

            val my = this
            val px = parent.width
            val py = parent.height
            listener.visibleWidth = min(px, my.x.roundToInt() + my.width) - max(0, my.x.roundToInt())
            listener.visibleHeight = min(py, my.y.roundToInt() + my.height) - max(0, my.y.roundToInt())
        }
    }

    /**
     * Adds one byte, 1 for expanded, after the superclass's saved data.
     */
    class SavedState : BaseSavedState {
        var isExpanded = false

        constructor(superState: Parcelable) : super(superState)
        constructor(source: Parcel) : super(source) {
            isExpanded = source.readByte().toInt() != 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeByte((if (isExpanded) 1 else 0).toByte())
        }

        /**
         * Named CREATOR so it is exposed as the static field that Parcelable unmarshalling looks
         * up.
         */
        companion object CREATOR : Parcelable.Creator<SavedState> {
            override fun createFromParcel(parcel: Parcel): SavedState {
                return SavedState(parcel)
            }

            override fun newArray(size: Int): Array<SavedState?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Callbacks fire only when a value changes; both start at 0, so a first report of 0 triggers
     * nothing.
     */
    abstract class TranslationListener {
        /**
         * Width in pixels of the part of the view that lies inside its parent.
         */
        var visibleWidth = 0
            set(value) {
                if (field != value) {
                    field = value
                    onVisibleWidthChanged(field)
                }
            }

        abstract fun onVisibleWidthChanged(width: Int);

        /**
         * Height in pixels of the part of the view that lies inside its parent.
         */
        var visibleHeight = 0
            set(value) {
                if (field != value) {
                    field = value
                    onVisibleHeightChanged(field)
                }
            }

        abstract fun onVisibleHeightChanged(height: Int)
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            // With no DOWN event to compare against, there is no direction to check.
            if (e1 == null) return false
            val direction = detectDirection(e2, e1.x, e1.y)
            val directionVertical =
                (animationGravity == Gravity.TOP && direction == Gravity.TOP
                        || animationGravity == Gravity.BOTTOM && direction == Gravity.BOTTOM)
            val directionHorizontal =
                (animationGravity == Gravity.START && direction == Gravity.START
                        || animationGravity == Gravity.END && direction == Gravity.END)
            // Only a fling toward the collapse edge counts, and only while the panel is expanded.
            if (directionVertical || directionHorizontal) {
                if (isExpanded()) {
                    val velocity =
                        if (directionVertical) abs(velocityY) else abs(velocityX)
                    // Slow flings still collapse at least at minVelocity. Example: 150 px/s
                    // against a 900px floor gives 900.
                    val minVel = max(
                        minVelocity,
                        velocity
                    )
                    collapse(minVel)
                    // Resetting touchType makes the UP handling that follows skip the halfway
                    // snap.
                    touchType = TouchType.NONE
                }
            }
            return true
        }
    }
}
