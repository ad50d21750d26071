/*
 * Keeps the last raw screen point between touch events. Down stores it, each move reports the
 * difference and stores the new point, and up or cancel ends the drag.
 */
package com.zalrorex.liveboard.widget

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/**
 * Reports a one-finger drag as the raw screen-pixel steps between moves, and its end.
 */
class TouchTranslateHandler(private val listener: OnTranslateListener) : View.OnTouchListener {

    interface OnTranslateListener {
        fun onTranslate(deltaX: Float, deltaY: Float)
        fun onTranslateEnd()
    }

    private var lastX = 0f
    private var lastY = 0f

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.rawX
                lastY = event.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                // Raw coordinates are screen-based, so they stay steady when the view moves under
                // the finger. Example: x going from 100 to 112 reports deltaX 12.
                listener.onTranslate(event.rawX - lastX, event.rawY - lastY)
                lastX = event.rawX
                lastY = event.rawY
            }
            // Up or cancel reports the end without a final step. Other actions, such as extra
            // pointers, return false unconsumed.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> listener.onTranslateEnd()
            else -> return false
        }
        return true
    }
}
