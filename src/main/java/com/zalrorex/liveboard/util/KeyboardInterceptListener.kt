/*
 * Tracks the soft keyboard by showing an invisible, zero-width popup that spans the screen height
 * and resizes with the keyboard, then measuring that popup on every global layout pass. Call
 * startTracking once the activity window is attached and stopTracking to dismiss the popup. The
 * Observer gets open/closed and overlap-height changes, each only when its value differs from the
 * last one seen.
 */
package com.zalrorex.liveboard.util

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow

class KeyboardInterceptListener(private val activity: Activity) {
    var observer: Observer? = null

    private val decorView: View = activity.window.decorView
    private val decorViewContentView: View = decorView.findViewById(android.R.id.content)

    private val popupWindow = ResizableWindow(activity)

    /**
     * With these starting values the first layout with the keyboard closed and no overlap notifies
     * nothing; stopTracking does not reset them.
     */
    private var cachedIsKeyboardOpen = false
    private var cachedKeyboardOverLappedHeight = 0

    init {
        popupWindow.popupView.viewTreeObserver.addOnGlobalLayoutListener {
            handleOnGlobalLayoutChange()
        }
    }

    fun startTracking() {
        // Showing a popup needs the decor view's window token, so before attachment this call does
        // nothing and has to be repeated later.
        if (!popupWindow.isShowing && decorView.windowToken != null) {
            popupWindow.setBackgroundDrawable(ColorDrawable(0))
            popupWindow.showAtLocation(decorView, Gravity.NO_GRAVITY, 0, 0)
        }
    }

    fun stopTracking() {
        popupWindow.dismiss()
    }

    private fun handleOnGlobalLayoutChange() {
        val location = IntArray(2)
        decorViewContentView.getLocationOnScreen(location)

        val popupLocation = IntArray(2)
        popupWindow.popupView.getLocationOnScreen(popupLocation)

        // Example: content top at 80, content height 1920, popup top 0 and popup height 1200 give
        // 1920 - (1200 - 80 + 0) = 800 pixels hidden by the keyboard.
        val keyboardOverLappedHeight = decorViewContentView.height -
                (popupWindow.popupView.height - location[1] + popupLocation[1])

        // Open means the popup is more than 100 pixels shorter than the display, e.g. 2000 - 1200
        // = 800 counts as open.
        val isKeyboardOpen = activity.resources.displayMetrics.heightPixels -
                popupWindow.popupView.height > 100

        if (isKeyboardOpen != cachedIsKeyboardOpen) {
            cachedIsKeyboardOpen = isKeyboardOpen
            observer?.onKeyboardStateChanged(isKeyboardOpen)
        }

        if (keyboardOverLappedHeight != cachedKeyboardOverLappedHeight) {
            cachedKeyboardOverLappedHeight = keyboardOverLappedHeight
            observer?.onKeyboardHeightChanged(keyboardOverLappedHeight)
        }
    }

    interface Observer {
        fun onKeyboardStateChanged(open: Boolean)
        fun onKeyboardHeightChanged(overlappingHeight: Int)
    }

    private class ResizableWindow(activity: Activity) : PopupWindow(activity) {
        val popupView: View = View(activity)

        init {
            popupView.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,

                    // Stretch this window over the parent.
                    ViewGroup.LayoutParams.MATCH_PARENT)
            contentView = popupView
            // ADJUST_RESIZE makes the popup shrink when the keyboard appears, which is the height
            // change the layout listener measures.
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE

            // The popup doesn't need to touch/focus. Set it width to 0 to prevent
            // interfering with user interaction.
            inputMethodMode = INPUT_METHOD_NEEDED
            width = 0

            // Set it to match_parent in order for decorViewContentView to correctly
            // calculate the height.
            height = WindowManager.LayoutParams.MATCH_PARENT
        }
    }
}
