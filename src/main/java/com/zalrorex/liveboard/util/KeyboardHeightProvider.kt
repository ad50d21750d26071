package com.zalrorex.liveboard.util

import android.app.Activity
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.view.WindowManager
import android.widget.PopupWindow

/**
 * Helper class to obtain the keyboard height in pixels.
 * The [KeyboardHeightObserver] is invoked when the keyboard height changes.
 * This height can be either 0px, which indicates that the keyboard is closed,
 * or a positive integer value, which represents the keyboard height in pixels.
 * The height can also refer to the keyboard's height when in landscape mode.
 * Therefore, the heights in landscape mode and portrait mode will be stored separately.
 *
 * @param activity This is an instance of Activity used to access the window and view of the device.
 */
class KeyboardHeightProvider(private val activity: Activity) : PopupWindow(activity) {

    // The popup view.
    private val popupView: View

    // The parent view.
    private val parentView: View

    // The keyboard height observer.
    private var observer: KeyboardHeightObserver? = null

    // The cached landscape height of the keyboard.
    private var keyboardLandscapeHeight = 0

    // The cached portrait height of the keyboard.
    private var keyboardPortraitHeight = 0

    // The navigation bar height, if the system provides one.
    private var bottomBarHeight = 0

    /**
     * Start the KeyboardHeightProvider, this can be called initially.
     * Alternatively, it can be called in the onResume() method of an activity.
     */
    fun start() {
        // Showing a popup needs the parent's window token, which is null until the activity window
        // is attached. The isShowing check keeps repeat calls from showing it twice.
        if (!isShowing && parentView.windowToken != null) {
            // A transparent background, so the zero-width popup draws nothing.
            setBackgroundDrawable(ColorDrawable(0))
            showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0)
        }
    }

    /**
     * Close the keyboard height provider.
     * This can be called during the onPause() phase in your activity.
     */
    fun close() {
        // The observer is cleared before dismissing, so nothing reaches it after close. A later
        // start() needs setKeyboardHeightObserver again.
        observer = null
        dismiss()
    }

    /**
     * Set the keyboard height observer to this provider.
     * The observer will be notified when the keyboard height changes.
     * For example, when the keyboard is opened or closed.
     */
    fun setKeyboardHeightObserver(observer: KeyboardHeightObserver?) {
        this.observer = observer
    }

    /**
     * Get the screen orientation.
     *
     * @return The screen orientation [Configuration.ORIENTATION_LANDSCAPE] or [Configuration.ORIENTATION_PORTRAIT].
     */
    private val screenOrientation: Int
        get() {
            return activity.resources.configuration.orientation
        }

    /**
     * Get the cached height for the current orientation.
     * If no cached value exists, 0 is returned.
     */
    fun getCachedHeight(): Int {
        // Any orientation other than portrait reads the landscape cache.
        return if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) keyboardPortraitHeight else keyboardLandscapeHeight
    }

    /**
     * Handle logic for the global layout.
     */
    private fun handleOnGlobalLayout() {
        // Obtain the view location on screen as an integer array.
        val parentLocation = IntArray(2).apply {
            parentView.getLocationOnScreen(this)
        }
        // Obtain the popup view location on screen.
        val popupLocation = IntArray(2).apply {
            popupView.getLocationOnScreen(this)
        }
        // For example, a parent at y=0 with height 2000 and a popup at y=0 with height 1200 give a
        // heightDiff of 1200, so visibleHeight is 800. That 800 is the height the keyboard takes
        // from the resized popup.
        val heightDiff = popupView.measuredHeight - parentLocation[1] + popupLocation[1]
        // Calculate the keyboard height.
        val visibleHeight = parentView.measuredHeight - heightDiff

        val currentOrientation = screenOrientation

        when {
            // A zero height is reported but not cached, so the cache keeps the last open height
            // for each orientation.
            visibleHeight == 0 -> notifyKeyboardHeightChanged(0, currentOrientation)
            currentOrientation == Configuration.ORIENTATION_PORTRAIT -> {
                keyboardPortraitHeight = visibleHeight
                notifyKeyboardHeightChanged(keyboardPortraitHeight, currentOrientation)
            }

            else -> {
                keyboardLandscapeHeight = visibleHeight
                notifyKeyboardHeightChanged(keyboardLandscapeHeight, currentOrientation)
            }
        }
    }

    /**
     * Notify the keyboard height to the observer, if set.
     *
     * @param height      The height of the keyboard.
     * @param orientation The screen orientation of the keyboard.
     */
    private fun notifyKeyboardHeightChanged(height: Int, orientation: Int) {
        observer?.onKeyboardHeightChanged(height, orientation)
    }


    /**
     * The observer callback used to notify subscribers when the keyboard height changes.
     */
    interface KeyboardHeightObserver {
        fun onKeyboardHeightChanged(height: Int, orientation: Int)
    }

    init {
        // Init popup view.
        popupView = View(activity).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
        // Set popup view as content view.
        contentView = popupView
        // The popup takes part in input-method layout, and ADJUST_RESIZE shrinks its height when
        // the keyboard opens. That shrink is what handleOnGlobalLayout measures.
        inputMethodMode = INPUT_METHOD_NEEDED
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        parentView = activity.findViewById(android.R.id.content)
        // The popup has zero width so it is invisible, and full height so its resize matches the
        // keyboard.
        width = 0
        height = LayoutParams.MATCH_PARENT
        popupView.viewTreeObserver.addOnGlobalLayoutListener { handleOnGlobalLayout() }
        val flags = activity.window.attributes.flags
        // Get the navigation bar height at the bottom of the screen.
        val resourceId = activity.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (resourceId > 0) {
            bottomBarHeight = activity.resources.getDimensionPixelSize(resourceId)
        }
    }
}
