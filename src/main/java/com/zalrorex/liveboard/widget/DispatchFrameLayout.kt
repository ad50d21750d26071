package com.zalrorex.liveboard.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * The extension of [FrameLayout] that
 * provides pre [dispatchTouchEvent] callback
 */
class DispatchFrameLayout : FrameLayout {

    /**
     * When null, or when it returns false, every touch goes straight to the children as usual.
     */
    var onPreDispatchListener: OnPreDispatchListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {

        // Only ACTION_DOWN is offered to the listener. Returning false on DOWN makes the parent
        // stop sending the rest of that gesture, so a true answer drops the whole gesture.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            if (onPreDispatchListener?.onPreDispatch() == true) {
                return false
            }
        }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * Listener for events
     */
    interface OnPreDispatchListener {

        /**
         * When the view pre dispatches a new touch event.
         */
        fun onPreDispatch(): Boolean

    }
}
