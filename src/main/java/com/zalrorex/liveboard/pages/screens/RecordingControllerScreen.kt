package com.zalrorex.liveboard.pages.screens

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.view.isVisible

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.pages.fragments.BoardFragment
import com.zalrorex.liveboard.util.dpToPixel
import com.zalrorex.liveboard.widget.redesign.button.IconButton

import kotlin.math.abs

class RecordingControllerScreen : BoardScreen() {
    interface Listener {
        fun onStop()

        fun onPlayOrPause()
    }

    /**
     * The [ViewGroup] containing [RecordingControllerScreen.menuButton],
     * [RecordingControllerScreen.pauseButton], and [RecordingControllerScreen.stopButton].
     */
    private var controllerView: ViewGroup? = null

    /**
     * The [IconButton] for pausing or resuming the recording.
     */
    private var pauseButton: IconButton? = null

    /**
     * The [IconButton] for stopping the recording.
     */
    private var stopButton: IconButton? = null

    /**
     * ImageView for opening and closing the menu.
     */
    private var menuButton: ImageView? = null

    /**
     * A [Boolean] whether the menu is open.
     */
    private var menuOpen = false

    /**
     * A [Boolean] whether this screen is visible.
     */
    private var visible = false

    /**
     * A [Boolean] whether this screen is already paused or not.
     */
    private var paused = false

    /**
     * A [Int] describing the location of the [menuButton] corner.
     */
    private var headCorner = Gravity.END

    /**
     * A [Float] containing the x location of [menuButton].
     */
    private var menuButtonX = 0f

    /**
     * A [Float] containing the y location of [menuButton].
     */
    private var menuButtonY = 0f

    /**
     * A [ObjectAnimator] for animating the background color of the [controllerView].
     */
    private var backgroundColorAnimator: ObjectAnimator? = null

    /**
     * A [Listener] to send event of [onPlayOrPause] and [onStop] for handling recording callbacks.
     */
    var listener: Listener? = null

    /**
     * The listener is cleared first so no callbacks fire after detaching.
     */
    override fun onRemoveView() {
        listener = null
        remove()
    }

    /**
     * Restores the screen if show() was requested before the fragment was attached.
     */
    override fun onAddView(fragment: BoardFragment) {
        if (visible) {
            addView(fragment)
        }
    }

    /**
     * Shows the [RecordingControllerScreen].
     */
    fun show() {
        // Without a fragment, only the request is recorded; onAddView shows the screen once
        // attached.
        val fragment = boardFragment
        if (fragment == null) {
            visible = true
            return
        }

        // Prevents inflating and adding a second controller view.
        if (!visible) {
            addView(fragment)
            visible = true
        }
    }

    /**
     * Removes the [RecordingControllerScreen].
     */
    fun remove() {
        if (visible) {
            removeView()
            visible = false
        }
    }

    /**
     * Sets whether the pause button should be displayed as pause or play.
     */
    fun setPaused(paused: Boolean) {
        controllerView?.apply {
            findViewById<IconButton>(R.id.pauseButton)?.setIconResource(
                if (paused) {
                    R.drawable.ic_play_fill
                } else {
                    R.drawable.ic_pause
                }
            )
        }
        this.paused = paused
    }

    /**
     * Adds the [RecordingControllerScreen] to be visible on the screen.
     */
    private fun addView(fragment: BoardFragment) {
        val view = fragment.view ?: return
        val context = fragment.context ?: return
        val rootView = view.findViewById<ViewGroup>(R.id.rootView)

        controllerView = LayoutInflater.from(context).inflate(
            R.layout.layout_recording_bar, rootView, false
        ) as ViewGroup
        with(context) {
            // Tablets and landscape start with the button at the bottom edge; everything else
            // starts at the end edge.
            headCorner = if (resources.getBoolean(R.bool.isTablet) or (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                Gravity.BOTTOM
            } else {
                Gravity.END
            }
        }

        bindViews(controllerView!!)
        initViews()
        // Applies the paused state to the newly inflated view, since setPaused may have run while
        // nothing was shown.
        setPaused(paused)

        controllerView?.run {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            rootView.addView(this)
        }
    }

    /**
     * Removes the [RecordingControllerScreen] from the screen.
     */
    private fun removeView() {
        val parent = controllerView ?: return
        val fragment = boardFragment ?: return
        val rootView = (fragment.view ?: return).findViewById<ViewGroup>(R.id.rootView)

        rootView.removeView(parent)
        unbindViews()
    }

    /**
     * Binds all the views in [controllerView].
     */
    private fun bindViews(controllerView: ViewGroup) {
        menuButton = controllerView.findViewById(R.id.menuButton)
        pauseButton = controllerView.findViewById(R.id.pauseButton)
        stopButton = controllerView.findViewById(R.id.stopButton)
    }

    /**
     * Un-binds all the views in [controllerView].
     */
    private fun unbindViews() {
        // The animator and menu state are dropped along with the views.
        menuOpen = false
        controllerView = null
        menuButton = null
        pauseButton = null
        stopButton = null
        backgroundColorAnimator = null
    }

    /**
     * Initializes the [controllerView]'s views.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initViews() {
        val context = controllerView!!.context
        // Movement beyond 4dp on either axis turns a tap into a drag.
        val threshold = dpToPixel(4f, context) // 4dp click threshold in pixels

        controllerView!!.setOnClickListener {
            closeMenu()
        }
        // The full-screen background takes clicks only while the menu is open, so a tap outside
        // closes it.
        controllerView!!.isClickable = menuOpen

        menuButton!!.setOnTouchListener(TouchHandler(threshold.toFloat()))

        menuButton!!.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // setCorner relies on measured sizes, so it waits for a non-zero layout. The
                // listener then removes itself so later layouts do not move a dragged button back.
                if (v.measuredWidth != 0 && v.measuredHeight != 0) {
                    setCorner(v, headCorner)
                    v.removeOnLayoutChangeListener(this)
                }
            }
        })

        menuButton!!.setOnClickListener {
            if (menuOpen) {
                closeMenu()
            } else {
                openMenu()
            }
        }

        pauseButton!!.setOnClickListener {
            listener?.onPlayOrPause()
        }

        stopButton!!.setOnClickListener {
            listener?.onStop()
        }
    }

    /**
     * Sets the corner of [menuButton].
     */
    private fun setCorner(menuButton: View, corner: Int) {
        val parent = menuButton.parent as? View ?: return

        when (corner) {
            Gravity.TOP -> {
                // Centres the button on the edge with half of it outside the parent. Example
                // BOTTOM: parent 1000x2000, button 100x100 gives x = 450, y = 1950.
                menuButton.x = parent.measuredWidth / 2f - menuButton.measuredWidth / 2f
                menuButton.y = -menuButton.measuredHeight / 2f
            }
            Gravity.START -> {
                menuButton.x = -menuButton.measuredWidth / 2f
                menuButton.y = parent.measuredHeight / 2f - menuButton.measuredHeight / 2f
            }
            Gravity.BOTTOM -> {
                menuButton.x = parent.measuredWidth / 2f - menuButton.measuredWidth / 2f
                menuButton.y = parent.measuredHeight - menuButton.measuredHeight / 2f
            }
            Gravity.END -> {
                menuButton.x = parent.measuredWidth - menuButton.measuredWidth / 2f
                menuButton.y = parent.measuredHeight / 2f - menuButton.measuredHeight / 2f
            }
        }
        // Saved so closeMenu and animateToEnd can return the button to this resting spot.
        menuButtonX = menuButton.x
        menuButtonY = menuButton.y
    }

    /**
     * Closes the menu with [menuButton] expanded.
     */
    private fun closeMenu() {
        if (!menuOpen || !viewAdded) {
            return
        }
        menuOpen = false

        val parent = controllerView!!
        val menuButton = menuButton!!
        val pauseButton = pauseButton!!
        val stopButton = stopButton!!

        val padding = menuButton.context.resources.getDimension(R.dimen.record_controller_menu_padding)

        // Running animations are cancelled first so the collapse does not compete with a
        // half-finished open.
        menuButton.animate().cancel()
        backgroundColorAnimator?.cancel()

        menuButton.animate()
            .scaleX(1f)
            .scaleY(1f)
            .x(menuButtonX)
            .y(menuButtonY)
            .withEndAction {
                // Dims the button only after it is back in place. It uses the field, so nothing
                // happens once the views are unbound.
                this.menuButton?.animate()?.alpha(0.5f)
            }
            .start()

        // The buttons slide back under the menu button, offset by padding, and are hidden only
        // once they arrive.
        pauseButton.animate()
            .x(menuButtonX + padding)
            .y(menuButtonY + padding)
            .withEndAction(Runnable {
                // The field is read again because removeView may have cleared it while the
                // animation ran.
                this.pauseButton ?: return@Runnable
                this.pauseButton!!.isVisible = false
            })
            .start()

        stopButton.animate()
            .x(menuButtonX + padding)
            .y(menuButtonY + padding)
            .withEndAction(Runnable {
                this.stopButton ?: return@Runnable
                this.stopButton!!.isVisible = false
            })
            .start()


        backgroundColorAnimator = ObjectAnimator.ofObject(
            parent,
            "backgroundColor",
            ArgbEvaluator(),
            Color.parseColor("#40000000"),
            Color.parseColor("#00000000")
        ).setDuration(300).also(ObjectAnimator::start)

        parent.isClickable = false
    }

    /**
     * Opens the menu with showing [pauseButton] and [stopButton].
     */
    private fun openMenu() {
        if (menuOpen || !viewAdded) {
            return
        }
        menuOpen = true

        val parent = controllerView!!
        val menuButton = menuButton!!
        val pauseButton = pauseButton!!
        val stopButton = stopButton!!

        val padding = menuButton.context.resources.getDimension(R.dimen.record_controller_menu_padding)
        val size = menuButton.context.resources.getDimension(R.dimen.record_controller_buttons_size)


        pauseButton.isVisible = true
        stopButton.isVisible = true

        // The buttons start from the collapsed spot under the menu button, so they appear to fan
        // out from it.
        pauseButton.x = menuButton.x + padding
        pauseButton.y = menuButton.y + padding
        stopButton.x = menuButton.x + padding
        stopButton.y = menuButton.y + padding

        val menuParent = menuButton.parent as View
        when (headCorner) {
            Gravity.TOP, Gravity.BOTTOM -> {
                var correctionY = 0f
                // Shifts the group along the edge so the outer buttons, each size wide, stay
                // inside the parent. Example: x 20, size 120 gives correction 100, menu button at
                // 120, pause at 0.
                if (menuButton.x - size < 0) {
                    correctionY = size - menuButton.x
                } else if (menuButton.x + menuButton.width + size > menuParent.width) {
                    correctionY = menuParent.width - menuButton.x - menuButton.width - size
                }

                menuButton.animate()
                    .x(menuButton.x + correctionY)
                pauseButton.animate()
                    .x(menuButton.x - size + correctionY)
                stopButton.animate()
                    .x(menuButton.x + menuButton.width + correctionY)
                // If the button is located on the top or bottom screen side then it should be moved
                // accordingly either in order to buttons be on the only visible part of screen
                // or in order to button be expanded from bot sides at the same time
                if (headCorner == Gravity.TOP) {
                    // At the top the button is pulled fully inside at y = 0, and the other two
                    // open just below it.
                    menuButton.animate()
                        .y(0f)
                    pauseButton.animate()
                        .y(menuButton.height.toFloat())
                    stopButton.animate()
                        .y(menuButton.height.toFloat())
                } else {
                    // At the bottom the button rests fully inside, and the other two open one size
                    // above it.
                    val dy = (menuParent.height - menuButton.height).toFloat()
                    menuButton.animate()
                        .y(dy)
                    pauseButton.animate()
                        .y(dy - size)
                    stopButton.animate()
                        .y(dy - size)
                }
            }
            Gravity.START, Gravity.END -> {
                var correctionY = 0f

                if (menuButton.y - size < 0) {
                    correctionY = size - menuButton.y
                } else if (menuButton.y + menuButton.height + size > menuParent.height) {
                    correctionY = menuParent.height - menuButton.y - menuButton.height - size
                }

                menuButton.animate()
                    .y(menuButton.y + correctionY)
                pauseButton.animate()
                    .y(menuButton.y - size + correctionY)
                stopButton.animate()
                    .y(menuButton.y + menuButton.height + correctionY)
                // If the button is located on the start or end screen side then it should be moved
                // accordingly either in order to buttons be on the only visible part of screen
                // or in order to button be expanded from bot sides at the same time
                if (headCorner == (Gravity.END)) {
                    val dx = (menuParent.width - menuButton.width).toFloat()
                    menuButton.animate()
                        .x(dx)
                    pauseButton.animate()
                        .x(dx - size)
                    stopButton.animate()
                        .x(dx - size)
                } else {
                    menuButton.animate()
                        .x(0f)
                    pauseButton.animate()
                        .x(menuButton.width.toFloat())
                    stopButton.animate()
                        .x(menuButton.width.toFloat())
                }
            }
            else -> {
            }
        }

        // Start the animations together
        menuButton.animate()
            .alpha(1f)
            .start()
        pauseButton.animate()
            .start()
        stopButton.animate()
            .start()

        // Fades the background in over 300 ms; closeMenu runs the reverse fade.
        backgroundColorAnimator = ObjectAnimator.ofObject(
            parent,
            "backgroundColor",
            ArgbEvaluator(),
            Color.parseColor("#00000000"),
            Color.parseColor("#40000000")
        ).setDuration(300).also(ObjectAnimator::start)

        // Lets a tap on the background close the menu.
        parent.isClickable = true
    }

    /**
     * A [View.OnTouchListener] for the recording controller view.
     */
    private inner class TouchHandler(private val clickExitThreshold: Float) :
        View.OnTouchListener {
        /**
         * A timestamp [Long] in milliseconds for when the user first touched the [headView].
         * Used for detecting a quick tap.
         */
        private var actionDownTime = 0L

        /**
         * A [Boolean] that allows for abandoning a check for a click event.
         * Set when the user has moved beyond an allowable displacement on the screen.
         */
        private var cancelPerformClick = false

        /**
         * [Float] values denoting the starting touch position when DOWN event is received.
         */
        private var initialX = 0f
        private var initialY = 0f

        /**
         * [Float] values denoting the displacement of [headView] between ticks of ACTION_MOVE.
         */
        private var previousX = 0f
        private var previousY = 0f

        /**
         * [Boolean] for disabling the drag behavior if [menuOpen] is true.
         */
        private var drag = true

        override fun onTouch(headView: View, event: MotionEvent): Boolean {
            val rawX = event.rawX
            val rawY = event.rawY

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Store the starting touch coordinates
                    initialX = rawX
                    initialY = rawY
                    // Need to also update the previous values, as onTouch may be triggered many times...
                    previousX = rawX
                    previousY = rawY

                    // Fixed at DOWN for the whole gesture, so opening or closing the menu
                    // mid-gesture does not change it.
                    drag = !menuOpen
                    if (!menuOpen) {
                        // Bring the head to the center of the users' touch at the end of the
                        // scale up animation
                        headView.animate()
                            .setDuration(300)
                            .x(headView.x + event.x - headView.width / 2)
                            .y(headView.y + event.y - headView.height / 2)
                            .alpha(1f)
                            .scaleX(1.2f)
                            .scaleY(1.2f)
                            .start()
                    }

                    // Record the press time for detecting a quick tap
                    actionDownTime = System.currentTimeMillis()
                    cancelPerformClick = false
                }

                MotionEvent.ACTION_MOVE -> {
                    // A move only drags when the gesture began with the menu closed and
                    // View.animation is null or has ended.
                    if (drag && headView.animation?.hasEnded() != false) {
                        // Calculate the displacement of the touch event
                        val displacementX = rawX - previousX
                        val displacementY = rawY - previousY
                        // Move the head displacement amount
                        headView.x = headView.x + displacementX
                        headView.y = headView.y + displacementY
                    }
                    // Track what the previous x and y values are for calculating dx and dy
                    previousX = rawX
                    previousY = rawY

                    // Check for a movement that cancels the onClick
                    if (!cancelPerformClick) {
                        if (
                            abs(rawX - initialX) > clickExitThreshold ||
                            abs(rawY - initialY) > clickExitThreshold
                        ) {
                            cancelPerformClick = true
                        }
                    }
                }

                MotionEvent.ACTION_UP -> {
                    // If a quick tap was the action, fire onClick
                    if (!cancelPerformClick &&
                        System.currentTimeMillis() - actionDownTime < 1000
                    ) {
                        headView.performClick()
                        return true
                    }
                    if (drag) {
                        animateToEnd(headView)
                    }
                }

                MotionEvent.ACTION_CANCEL -> {
                    if (drag) {
                        animateToEnd(headView)
                    }
                }
            }
            // Every event is consumed, so clicks reach menuButton only through performClick above.
            return true
        }

        private fun animateToEnd(controllerView: View) {
            val parent = controllerView.parent as View

            // headCorner must be updated before the targets below are read from it.
            setCorner(controllerView)
            menuButtonX = controllerView.x
            menuButtonY = controllerView.y

            // Only the axis across the chosen edge is snapped. The other axis keeps the drop
            // position, and half the button hangs past the edge. Example END: parent width 1080,
            // button width 100 gives x = 1030.
            when (headCorner) {
                Gravity.START -> {
                    menuButtonX = -controllerView.width / 2f
                }
                Gravity.TOP -> {
                    menuButtonY = -controllerView.height / 2f
                }
                Gravity.END -> {
                    menuButtonX = parent.width - controllerView.width / 2f
                }
                Gravity.BOTTOM -> {
                    menuButtonY = parent.height - controllerView.height / 2f
                }
                else -> throw IllegalArgumentException("Not supported corner")
            }
            controllerView.animate()
                .x(menuButtonX)
                .y(menuButtonY)
                .setDuration(300)
                .scaleX(1f)
                .scaleY(1f)
                .withEndAction {
                    controllerView.animate()
                        .alpha(0.5f)
                }
                .start()
        }

        private fun setCorner(controllerView: View) {
            val parent = controllerView.parent as View

            val centerX = parent.width / 2
            val centerY = parent.height / 2

            val buttonCenterX = controllerView.x + controllerView.width / 2
            val buttonCenterY = controllerView.y + controllerView.height / 2

            // Picks the edge nearest to the button's centre. The quadrant decides which two edges
            // compete, and the smaller distance wins. Example: parent 1000x2000, centre (100, 300)
            // is in the top-left quadrant, and 100 < 300, so START.
            headCorner = if (buttonCenterX < centerX) {
                if (buttonCenterY < centerY) {
                    if (buttonCenterX < buttonCenterY) {
                        Gravity.START
                    } else {
                        Gravity.TOP
                    }
                } else if (buttonCenterX < parent.height - buttonCenterY) {
                    Gravity.START
                } else {
                    Gravity.BOTTOM
                }
            } else {
                if (buttonCenterY < centerY) {
                    // Top-right quadrant: compares the distance to the right edge with the
                    // distance to the top edge.
                    if (parent.width - buttonCenterX < buttonCenterY) {
                        Gravity.END
                    } else {
                        Gravity.TOP
                    }
                } else if (parent.width - buttonCenterX < parent.height - buttonCenterY) {
                    Gravity.END
                } else {
                    Gravity.BOTTOM
                }
            }
        }
    }
}
