/*
 * Shows pointer dots over the board: one local pointer that the user drags, and remote dots placed
 * by addPointDotActionOrUpdate. Every child view is tagged with its action id. Each remote dot is
 * removed 5 seconds after its last update by a single-thread scheduler whose task posts back to
 * the UI thread. Raw touches go through TouchHandler to the inner TouchListener, which tracks
 * touchType. A drag past the threshold shows the local pointer and reports it to
 * userPointerListener, while scale gestures are only forwarded to scaleListener. Touches are
 * handled only after setUserPointDotAction.
 */
package com.zalrorex.liveboard.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.DrawingActionPointDot
import com.zalrorex.liveboard.domain.manager.ParticipantManager
import com.zalrorex.liveboard.drawing.TouchHandler
import com.zalrorex.liveboard.util.ParticipantColorManager
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class DraggablePointerView : FrameLayout {
    /**
     * Stays NONE until a drag passes the threshold or a scale starts; while SCALE, onMoveDrag does
     * nothing.
     */
    private enum class TouchType {
        DRAG,
        SCALE,
        NONE
    }

    /**
     * Each onShow is matched by one onHide, sent on finish, cancel or removal while a drag is in
     * progress.
     */
    interface UserPointerListener {
        fun onShow(pointer: DrawingActionPointDot)
        fun onHide(pointer: DrawingActionPointDot)
        fun onMove(pointer: DrawingActionPointDot)
    }

    interface ScaleListener {
        fun onScaleStart(handler: TouchHandler)
        fun onScaleMove(handler: TouchHandler)
        fun onScaleFinish()
    }

    var userPointerListener: UserPointerListener? = null
    var scaleListener: ScaleListener? = null
    /**
     * Non-null means the local pointer mode is on; its x and y are changed in place during a drag
     * before each listener call.
     */
    var pointDotAction: DrawingActionPointDot? = null
        private  set
    /**
     * When false, onTouchEvent returns false so touches reach the views beneath.
     */
    private var handleTouches = false
    /**
     * The local pointer's child; it is excluded from timed removal and from removePointers.
     */
    private var userPointerView: View? = null
    /**
     * A var because shutdownNow on detach leaves it unusable; onAttachedToWindow creates a new
     * one.
     */
    private var scheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Pending removal per remote dot id; it is read and changed on the UI thread, because
     * scheduled tasks post their work.
     */
    private val actionsRemoveTasks = HashMap<String, ScheduledFuture<*>>()
    /**
     * Subtracted from touch coordinates, so the dot sits up and to the left of the finger.
     */
    private val pointerImageSize = resources.getDimension(R.dimen.pointer_action_image_size)
    /**
     * 8 dp in pixels, e.g. 16 px at density 2.
     */
    private val minDragThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MIN_DRAG_THRESHOLD, resources.displayMetrics)
    private var touchType = TouchType.NONE
    private val touchListener = TouchListener()
    private val touchHandler = TouchHandler(context, touchListener, touchListener)

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only after a detach; the first attach uses the executor made at construction.
        if (scheduledExecutorService.isShutdown) {
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
            // Restart the removal countdown for the remote dots still shown.
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child !== userPointerView) {
                    // Remote dots get a full new countdown, since their old tasks died with the
                    // old executor.
                    startTemporaryActionRemoveTask(child.tag as String)
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        scheduledExecutorService.shutdownNow()
        super.onDetachedFromWindow()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Not consumed, so the event can go to other views.
        if (!handleTouches) {
            return false
        }

        // Consumed but ignored until a pointer view exists.
        if (userPointerView == null) {
            return true
        }

        pointDotAction ?: return true
        touchHandler.onTouchEvent(event)
        return true
    }

    /**
     * Creates the pointer view once, hidden and without its coloured card; later calls reuse it
     * and only retag it.
     */
    fun setUserPointDotAction(pointDot: DrawingActionPointDot) {
        pointDotAction = pointDot
        handleTouches = true

        if (userPointerView == null) {
            val pointerView = LayoutInflater.from(context).inflate(R.layout.pointer_footer_view, this, false)
            pointerView.visibility = View.GONE

            val backgroundView = pointerView.findViewById<CardView>(R.id.backgroundView)
            backgroundView.visibility = View.GONE
            addView(pointerView)
            userPointerView = pointerView
        }

        val pointer = userPointerView ?: return
        pointer.tag = pointDot.id
    }

    fun isUserPointDotActive(): Boolean {
        return pointDotAction != null
    }

    /**
     * Sends onHide only if a drag is in progress, then removes the view and stops taking touches.
     */
    fun removeUserPointDotAction() {
        val action = pointDotAction
        if (action != null) {
            if (touchType == TouchType.DRAG) {
                touchType = TouchType.NONE
                userPointerListener?.onHide(action)
            }

            pointDotAction = null
        }

        val pointerView = userPointerView
        if (pointerView != null) {
            userPointerView = null
            removeView(pointerView)
        }

        handleTouches = false
    }

    /**
     * Finds a child by tag with a linear scan. If none is found, it inflates a dot, labels it with
     * the participant's name if one is found, colours it by creator, places it and schedules its
     * removal. If one is found, it animates the dot there instead. drawingId, creatorId and id
     * must be non-null.
     */
    fun addPointDotActionOrUpdate(pointDot: DrawingActionPointDot) {
        var pointerView: View? = null
        val childCount = childCount

        for (i in 0 until childCount) {
            pointerView = getChildAt(i)
            if (TextUtils.equals(pointDot.id, pointerView.tag as String)) {
                break
            } else {
                // Reset so that the variable ends null when no tag matches.
                pointerView = null
            }
        }

        if (pointerView == null) {
            // create new point dot and start remove task
            pointerView = LayoutInflater.from(context).inflate(R.layout.pointer_footer_view, this, false)

            val participant = ParticipantManager.getParticipant(pointDot.drawingId!!, pointDot.creatorId!!)
            val userName = pointerView.findViewById<TextView>(R.id.userName);
            if (participant != null) {
                userName.text = participant.name
            }

            val participantColor = ParticipantColorManager.getInstance().getParticipantColor(pointDot.creatorId!!)
            val backgroundView = pointerView.findViewById<CardView>(R.id.backgroundView)
            backgroundView.setCardBackgroundColor(participantColor)
            pointerView.tag = pointDot.id
            addView(pointerView)
            pointerView.x = pointDot.x
            pointerView.y = pointDot.y
            startTemporaryActionRemoveTask(pointDot.id!!)
        } else {
            // move point dot to the new position and then start remove task
            animateChildCoordinates(pointerView, pointDot.x, pointDot.y)
            // Scheduled now and again when the animation ends, so the dot stays 5 seconds after it
            // arrives.
            startTemporaryActionRemoveTask(pointDot.id!!)
        }
    }

    fun removePointDotAction(pointDotActionId: String) {
        removePointDotAction(pointDotActionId, true)
    }

    /**
     * Cancels all timers and removes every child except the local pointer. The local pointer is
     * hidden but pointDotAction is kept, so pointer mode stays on.
     */
    fun removePointers() {
        actionsRemoveTasks.forEach { (_, task) ->
            task.cancel(true)
        }
        actionsRemoveTasks.clear()

        var i = 0
        while (i < childCount) {
            // The index advances only when a child is kept, because removing one shifts the later
            // children down.
            if (getChildAt(i) !== userPointerView) {
                removeViewAt(i)
            } else {
                i++
            }
        }

        val action = pointDotAction
        if (action != null) {
            if (touchType == TouchType.DRAG) {
                touchType = TouchType.NONE
                userPointerListener?.onHide(action)
            }

            userPointerView?.visibility = View.GONE
        }
    }

    /**
     * cancelViewRemoveTask is false when the timer itself calls this, since it has already removed
     * its map entry.
     */
    private fun removePointDotAction(pointDotActionId: String, cancelViewRemoveTask: Boolean) {
        val childCount = childCount
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (TextUtils.equals(pointDotActionId, child.tag as String)) {
                if (cancelViewRemoveTask) {
                    actionsRemoveTasks[pointDotActionId]?.cancel(true)
                    actionsRemoveTasks.remove(pointDotActionId)
                }
                removeView(child)
                break
            }
        }
    }

    private fun animateChildCoordinates(child: View, endX: Float, endY: Float) {
        val childViewPropertyAnimator = child.animate();
        val deltaX = endX - child.x
        val deltaY = endY - child.y
        // The larger axis distance in pixels becomes the duration in ms: from (0,0) to (300,-120)
        // gives 300 ms.
        val duration = if (abs(deltaX) > abs(deltaY)) deltaX else deltaY

        childViewPropertyAnimator.apply {
            setDuration(abs(duration).toLong())
            x(endX)
            y(endY)
            setListener(object : AnimatorListenerAdapter() {
                // The countdown restarts once the dot has reached its destination.
                override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {
                    startTemporaryActionRemoveTask(child.tag as String)
                }
            })
            start()
        }
    }

    private fun startTemporaryActionRemoveTask(actionId: String) {
        // Cancelled first so each id has at most one pending removal; when detached no new task is
        // made, and attaching restarts it.
        actionsRemoveTasks[actionId]?.cancel(true)
        if (scheduledExecutorService.isShutdown) {
            return
        }

        val task = scheduledExecutorService.schedule(Runnable {
            // The task runs on the executor thread; post moves the view and map changes to the UI
            // thread.
            post {
                actionsRemoveTasks.remove(actionId)
                removePointDotAction(actionId, false)
            }
        }, TEMPORARY_ACTION_REMOVE_DELAY, TimeUnit.SECONDS)

        actionsRemoveTasks[actionId] = task
    }

    private inner class TouchListener : TouchHandler.DragListener, TouchHandler.ScaleListener {
        override fun onStartDrag(handler: TouchHandler, x: Float, y: Float) {
            // nothing
        }

        override fun onMoveDrag(handler: TouchHandler, x: Float, y: Float) {
            val pointerView = userPointerView ?: return
            val pointDot = pointDotAction ?: return
            // E.g. a touch at (200,300) with a 40 px image places the dot at (160,260).
            var xValue = x - pointerImageSize
            var yValue = y - pointerImageSize

            if (touchType == TouchType.NONE) {
                // Either axis moving more than minDragThreshold from the gesture's start turns
                // NONE into DRAG; before that nothing is shown or reported.
                if (abs(x - handler.initialX) > minDragThreshold
                    || abs(y - handler.initialY) > minDragThreshold
                ) {
                    touchType = TouchType.DRAG
                    pointDot.x = xValue
                    pointDot.y = yValue
                    userPointerListener?.onShow(pointDot)
                    pointerView.x = xValue
                    pointerView.y = yValue
                    pointerView.visibility = View.VISIBLE
                }
            } else if (touchType == TouchType.DRAG) {
                pointDot.x = xValue
                pointDot.y = yValue
                userPointerListener?.onMove(pointDot)
                pointerView.x = xValue
                pointerView.y = yValue
            }
        }

        override fun onFinishDrag(handler: TouchHandler, x: Float, y: Float) {
            val pointerView = userPointerView ?: return
            val pointDot = pointDotAction ?: return

            if (touchType == TouchType.DRAG) {
                pointerView.visibility = View.GONE
                userPointerListener?.onHide(pointDot)
            }

            touchType = TouchType.NONE
        }

        /**
         * Same as finishing: it hides and reports only an active drag, and always resets to NONE.
         */
        override fun onCancelDrag() {
            val pointerView = userPointerView ?: return
            val pointDot = pointDotAction ?: return

            if (touchType == TouchType.DRAG) {
                pointerView.visibility = View.GONE
                userPointerListener?.onHide(pointDot)
            }

            touchType = TouchType.NONE
        }

        override fun onSingleTapUp(handler: TouchHandler, x: Float, y: Float) {
            // nothing
        }

        override fun onScaleStart(handler: TouchHandler) {
            // SCALE blocks drag moves until onScaleFinish sets NONE again.
            touchType = TouchType.SCALE
            scaleListener?.onScaleStart(handler)
        }

        override fun onScaleMove(handler: TouchHandler) {
            scaleListener?.onScaleMove(handler)
        }

        override fun onScaleFinish() {
            touchType = TouchType.NONE
            scaleListener?.onScaleFinish()
        }
    }
}

/**
 * The drag threshold in dp and the removal delay in seconds.
 */
private const val MIN_DRAG_THRESHOLD = 8f
private const val TEMPORARY_ACTION_REMOVE_DELAY = 5L
