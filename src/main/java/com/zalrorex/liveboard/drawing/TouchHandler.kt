/*
 * Turns a stream of MotionEvents into tap, drag and multi-finger scale/rotate callbacks on two
 * optional listeners. onTouchEvent runs a small state machine over the private TouchType.
 * ACTION_DOWN records start positions and may begin a drag, and ACTION_MOVE updates positions and
 * can promote NONE to DRAG or SCALE; up and cancel events close the gesture. Positions, span,
 * angle and focus are exposed read-only so listeners can query them from inside a callback. The
 * setters for blocking, drag and palm rejection first end any gesture in progress with the
 * matching cancel or finish callback.
 */
package com.zalrorex.liveboard.drawing

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import com.zalrorex.liveboard.persistence.models.analytic.BoardProperties
import com.zalrorex.liveboard.util.calculateAngle
import com.zalrorex.liveboard.util.calculateDistance
import kotlin.math.abs

/**
 * Handler for touch events supporting drag and transform gestures
 */
class TouchHandler(
    context: Context,
    private var dragListener: DragListener? = null,
    private var scaleListener: ScaleListener? = null,
) {

    /**
     * Coordinates passed here are relative to the view. onCancelDrag is sent instead of
     * onFinishDrag when a drag is abandoned: a second finger outside palm mode, ACTION_CANCEL, or
     * one of the setters.
     */
    interface DragListener {
        /**
         * Called when user taps on the content screen for a short duration
         */
        fun onSingleTapUp(handler: TouchHandler, x: Float, y: Float)

        /**
         * Called whenever drag begins
         */
        fun onStartDrag(handler: TouchHandler, x: Float, y: Float)

        /**
         * Called as many times as Drag is in progress.
         */
        fun onMoveDrag(handler: TouchHandler, x: Float, y: Float)

        /**
         * Called when drag motion ends after user lifts the finger
         */
        fun onFinishDrag(handler: TouchHandler, x: Float, y: Float)

        /**
         * Called when drag gesture is cancelled
         */
        fun onCancelDrag()
    }

    /**
     * Callbacks receive the handler so the listener can read scaleFactor, rotationDelta and
     * focusX/focusY. onScaleFinish is sent both on a normal end and on a cancel.
     */
    interface ScaleListener {
        /**
         * Called when scale motion begins.
         */
        fun onScaleStart(handler: TouchHandler)

        /**
         * Called as many times as scale motion is in progress.
         */
        fun onScaleMove(handler: TouchHandler)

        /**
         * Called when scale motion ends.
         */
        fun onScaleFinish()
    }

    /**
     * Compared by exact equality; any other value is a per-axis distance in raw screen pixels.
     */
    companion object {

        /**
         * Constant denoting there is not restriction on minimum drag distance
         */
        const val NO_THRESHOLD = -1f
    }

    /**
     * Minimum drag distance threshold after touch down to consider it as drag gesture
     */
    var dragThreshold = NO_THRESHOLD

    //Raw X,Y position of touch event on the device screen
    var rawX: Float = 0f
        private set
    var rawY: Float = 0f
        private set

    //X,Y position of down event relative to the view
    var initialX: Float = 0f
        private set
    var initialY: Float = 0f
        private set
    /**
     * Last reported position of the tracked pointer; in palm mode it jumps to whichever pointer
     * becomes active.
     */
    var prevX: Float = 0f
        private set
    var prevY: Float = 0f
        private set

    /**
     * dragThreshold is measured from these raw down coordinates, not from the previous move.
     */
    var initialRawX: Float = 0f
        private set
    var initialRawY: Float = 0f
        private set
    var prevRawX: Float = 0f
        private set
    var prevRawY: Float = 0f
        private set

    /**
     * Reset to 0 when a second finger lands, so now minus 0 always exceeds 1000 ms and no tap
     * fires.
     */
    private var touchDownTime = 0L
    private val touchSlop: Int
    /**
     * Becomes false once the finger leaves the slop circle and is never set back to true until the
     * next ACTION_DOWN.
     */
    private var isInTapRegion = false

    /**
     * -1 means no pointer is tracked; in palm mode the next ACTION_MOVE picks one.
     */
    private var activePointerId = -1

    private var touchType = TouchType.NONE
    private var blockTouches = false
    private var palmRejectionEnabled = false

    // Scale values:

    //Previous variable values
    var prevSpan: Float = 0f
        private set
    var prevAngle: Float = 0f
        private set
    var prevFocusX: Float = 0f
        private set
    var prevFocusY: Float = 0f
        private set

    //Current variable values
    var currSpan: Float = 0f
        private set
    var currentAngle: Float = 0f
        private set
    var focusX: Float = 0f
        private set
    var focusY: Float = 0f
        private set

    private var dragEnabled = true

    /**
     * Ratio of the span after the last step to the span before it, e.g. 200 to 220 gives 1.1. A
     * prevSpan of 0 yields Infinity or NaN under float division.
     */
    val scaleFactor get() = currSpan / prevSpan
    /**
     * Expressed in whatever unit calculateAngle returns.
     */
    val rotationDelta get() = currentAngle - prevAngle

    init {
        // Scaled for screen density, so the tap region has the same physical size on every device.
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    /**
     * Returns false only while touches are blocked; every other path, including the early returns,
     * consumes the event.
     */
    fun onTouchEvent(event: MotionEvent): Boolean {
        if (blockTouches) {
            return false
        }

        when (event.actionMasked) {

            MotionEvent.ACTION_DOWN -> {
                touchDownTime = System.currentTimeMillis()
                activePointerId = event.getPointerId(event.actionIndex)
                isInTapRegion = true

                initialX = event.x
                initialY = event.y
                prevX = initialX
                prevY = initialY
                initialRawX = event.rawX
                initialRawY = event.rawY
                prevRawX = initialRawX
                prevRawY = initialRawY
                rawX = initialRawX
                rawY = initialRawY

                // With no threshold, a drag starts on contact; otherwise ACTION_MOVE starts it
                // once the threshold is crossed.
                if (dragEnabled && dragThreshold == NO_THRESHOLD) {
                    //Start dragging immediately
                    touchType = TouchType.DRAG
                    dragListener?.onStartDrag(this, initialX, initialY)
                }
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                touchDownTime = 0L
                isInTapRegion = false

                // Palm mode: extra fingers never scale. Instead, one pointer is chosen to drag and
                // the others are ignored.
                if (dragEnabled && palmRejectionEnabled) {

                    // Drag along with touch events

                    if (touchType != TouchType.DRAG) {
                        // A new DRAG follows the pointer that just landed.
                        touchType = TouchType.DRAG
                        activePointerId = event.getPointerId(event.actionIndex)
                        prevX = event.getX(event.actionIndex)
                        prevY = event.getY(event.actionIndex)
                        dragListener?.onStartDrag(this, prevX, prevY)
                    } else {
                        // Already dragging: findActivePointerIndex may choose a different pointer,
                        // and onStartDrag is then sent again for it without a finish for the old
                        // one.
                        val pointIndex = findActivePointerIndex(event)
                        val pointerId = event.getPointerId(pointIndex)
                        if (activePointerId != pointerId) {
                            activePointerId = pointerId
                            prevX = event.getX(pointIndex)
                            prevY = event.getY(pointIndex)
                            dragListener?.onStartDrag(this, prevX, prevY)
                        }
                    }
                    return true

                } else {
                    // Transform gestures

                    if (touchType == TouchType.DRAG) dragListener?.onCancelDrag()
                    // Sets prev values equal to the current ones, so the first onScaleMove reports
                    // a change measured from this moment.
                    setInitialValuesForMultiTouch(event)

                    if (touchType != TouchType.SCALE) {
                        touchType = TouchType.SCALE
                        scaleListener?.onScaleStart(this)
                    }
                }
            }

            MotionEvent.ACTION_MOVE -> {
                rawX = event.rawX
                rawY = event.rawY
                if (isInTapRegion) {
                    // Truncated to Int before squaring. With a slop of 8, dx 5 and dy 6 give 61 <
                    // 64, which stays a tap; dx 6 and dy 6 give 72, which ends it.
                    val dx = (event.x - initialX).toInt();
                    val dy = (event.y - initialY).toInt();
                    val distanceSquare = dx * dx + dy * dy
                    isInTapRegion = distanceSquare < (touchSlop * touchSlop)
                }

                if (dragEnabled && palmRejectionEnabled) {

                    // Drag the content if the active pointer touched the screen

                    if (touchType == TouchType.DRAG || activePointerId == -1)
                        // The tracked pointer was lifted earlier, so a replacement is chosen and a
                        // new drag begins on it.
                        if (activePointerId == -1) {
                            val pointIndex = findActivePointerIndex(event);
                            activePointerId = event.getPointerId(pointIndex)
                            touchType = TouchType.DRAG
                            prevX = event.getX(pointIndex)
                            prevY = event.getY(pointIndex)
                            dragListener?.onStartDrag(this, prevX, prevY)
                        } else {
                            val pointerIndex = event.findPointerIndex(activePointerId)
                            val x = event.getX(pointerIndex)
                            val y = event.getY(pointerIndex)

                            // onMoveDrag fires only on actual movement, and prevX/prevY are
                            // updated after it so the listener still sees the older position
                            // through the handler.
                            if (x != prevX || y != prevY) {
                                dragListener?.onMoveDrag(this, x, y)
                                prevX = x
                                prevY = y
                            }
                            prevRawX = rawX
                            prevRawY = rawY
                        }
                } else {
                    when (touchType) {
                        TouchType.DRAG -> {
                            // event.x is pointer index 0, not a tracked pointer id.
                            dragListener?.onMoveDrag(this, event.x, event.y)
                        }

                        TouchType.SCALE -> {
                            calculateSpan(event)
                            currentAngle = calculateAngle(event)
                            scaleListener?.onScaleMove(this)
                            // Copied after the callback, so the next scaleFactor and rotationDelta
                            // describe only the next step.
                            prevAngle = currentAngle
                            prevSpan = currSpan
                            prevFocusX = focusX
                            prevFocusY = focusY
                        }

                        else -> {
                            // A second finger seen during a move while idle promotes straight to
                            // scale.
                            if (event.pointerCount > 1) {
                                setInitialValuesForMultiTouch(event)
                                touchType = TouchType.SCALE
                                scaleListener?.onScaleStart(this)
                            } else if (dragEnabled && dragThreshold != NO_THRESHOLD
                                && (abs(rawX - initialRawX) > dragThreshold
                                        || abs(rawY - initialRawY) > dragThreshold)
                            ) {
                                // Example: threshold 10 and a raw x move of 12 from the down point
                                // starts the drag here, at the current position.
                                touchType = TouchType.DRAG
                                dragListener?.onStartDrag(this, event.x, event.y)
                            }
                        }
                    }
                    // Updated after the callbacks for every touch type, so handler.prevX still
                    // held the earlier point during onMoveDrag.
                    prevX = event.x
                    prevY = event.y
                    prevRawX = rawX
                    prevRawY = rawY
                }

            }

            MotionEvent.ACTION_POINTER_UP -> {
                if (dragEnabled && palmRejectionEnabled) {
                    // Not dragging in palm mode, so the lifted finger is ignored.
                    if (touchType != TouchType.DRAG) return true
                    val pointIndex = event.findPointerIndex(activePointerId)
                    // Only lifting the tracked pointer ends the drag. activePointerId becomes -1,
                    // so the next move chooses a new pointer.
                    if (event.actionIndex == pointIndex) {
                        activePointerId = -1
                        touchType = TouchType.NONE
                        dragListener?.onFinishDrag(
                            this,
                            event.getX(pointIndex),
                            event.getY(pointIndex)
                        )
                    }
                } else {
                    if (touchType == TouchType.SCALE) {
                        // calculateSpan skips the lifting pointer here, so the remaining fingers
                        // become the new base and no jump is reported.
                        setInitialValuesForMultiTouch(event)
                        // Two pointers before this up means one remains, so the scale ends. Going
                        // from three to two keeps scaling.
                        if (event.getPointerCount() == 2) {
                            scaleListener?.onScaleFinish()
                            touchType = TouchType.NONE
                        }
                    }
                }
            }

            MotionEvent.ACTION_CANCEL -> {
                when (touchType) {
                    TouchType.DRAG -> dragListener?.onCancelDrag()
                    TouchType.SCALE -> scaleListener?.onScaleFinish()
                    else -> {}
                }
                touchType = TouchType.NONE
            }

            MotionEvent.ACTION_UP -> {
                // Incremented once per completed touch sequence, whatever gesture it was.
                BoardProperties.touchesCount++
                if (touchType == TouchType.DRAG) {
                    dragListener?.onFinishDrag(this, event.x, event.y)
                }
                // A tap needs the finger to stay within the slop and lift within 1000 ms, and it
                // can fire right after onFinishDrag.
                if (isInTapRegion && System.currentTimeMillis() - touchDownTime < 1000L) {
                    //Execute single tap gesture
                    dragListener?.onSingleTapUp(this, event.x, event.y)
                }
                touchType = TouchType.NONE
            }
        }
        return true
    }

    /**
     * Ends the current gesture whether blocking or unblocking.
     */
    fun setTouchesBlocked(blocked: Boolean) {
        this.blockTouches = blocked
        when (touchType) {
            TouchType.DRAG -> {
                dragListener?.onCancelDrag()
            }

            TouchType.SCALE -> scaleListener?.onScaleFinish()
            else -> {}
        }
        touchType = TouchType.NONE
    }

    /**
     * Disabling only cancels a drag; a scale in progress continues.
     */
    fun setDragEnabled(enabled: Boolean) {
        dragEnabled = enabled
        if (touchType == TouchType.DRAG) {
            dragListener?.onCancelDrag()
            touchType = TouchType.NONE
        }
    }

    fun setPalmRejectionEnabled(enabled: Boolean) {
        palmRejectionEnabled = enabled

        when (touchType) {
            TouchType.DRAG -> {
                dragListener?.onCancelDrag()
            }

            TouchType.SCALE -> scaleListener?.onScaleFinish()
            else -> {}
        }
        touchType = TouchType.NONE
    }

    /**
     * Makes prev equal to current so that scaleFactor is 1 and rotationDelta is 0 until the next
     * move.
     */
    private fun setInitialValuesForMultiTouch(event: MotionEvent) {
        calculateSpan(event)
        prevSpan = currSpan
        prevFocusX = focusX
        prevFocusY = focusY
        currentAngle = calculateAngle(event)
        prevAngle = currentAngle
    }

    /**
     * Focus is the mean of the pointers. Span is the hypotenuse of twice the mean absolute
     * deviation on each axis. For (0,0) and (30,40): focus (15,20), deviation (15,20), doubled to
     * (30,40), span 50, which is the distance between the two.
     */
    private fun calculateSpan(event: MotionEvent) {
        val skipIndex: Int
        val pointerCount: Int
        // During ACTION_POINTER_UP the lifting pointer is still in the event, so it is excluded
        // from sums and count.
        if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) {
            skipIndex = event.actionIndex
            pointerCount = event.pointerCount - 1
        } else {
            skipIndex = -1
            pointerCount = event.pointerCount
        }

        var sumX = 0f
        var sumY = 0f

        for (i in 0..<event.pointerCount) {
            if (skipIndex == i) continue
            sumX += event.getX(i)
            sumY += event.getY(i)
        }

        focusX = sumX / pointerCount
        focusY = sumY / pointerCount

        var devSumX = 0f
        var devSumY = 0f
        for (i in 0..<event.pointerCount) {
            if (skipIndex == i) continue
            devSumX += abs(event.getX(i) - focusX)
            devSumY += abs(event.getY(i) - focusY)
        }

        val devX = devSumX / pointerCount.toFloat() * 2
        val devY = devSumY / pointerCount.toFloat() * 2

        currSpan = Math.hypot(devX.toDouble(), devY.toDouble()).toFloat()
    }

    /**
     * One pointer gives actionIndex. Two give the smaller getSize, with ties going to index 0.
     * Three or more give the pointer with the greatest summed distance to all others.
     */
    private fun findActivePointerIndex(event: MotionEvent): Int {
        if (event.pointerCount == 1) {
            return event.actionIndex
        } else if (event.pointerCount == 2) {
            //Pick the pointer with the smaller touch size
            return if (event.getSize(0) > event.getSize(1)) 1 else 0;
        } else {
            //Pick the pointer with the largest total distance to the other pointers
            var distance = 0f
            var index = 0
            for (i in 0..<event.pointerCount) {
                var dis = 0f
                for (j in 0..<event.pointerCount) {
                    if (i != j) {
                        dis += calculateDistance(
                            event.getX(i),
                            event.getY(i),
                            event.getX(j),
                            event.getY(j)
                        )
                    }
                }
                // Strict comparison keeps the lower index on ties and returns 0 when all distances
                // are 0.
                if (dis > distance) {
                    index = i
                    distance = dis
                }
            }
            return index
        }
    }

    private enum class TouchType {
        DRAG,
        SCALE,
        NONE
    }
}
