package com.zalrorex.liveboard.board

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.authentication.ScreenDriver

/** Touches as a finger gives them, dispatched to the window of the view they land on. */
object PagesSteps {
    private fun send(view: View, down: Long, action: Int, x: Float, y: Float) {
        val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
        view.rootView.dispatchTouchEvent(event)
        event.recycle()
    }

    private fun centre(view: View, fractionX: Float = 0.5f) = IntArray(2).also { view.getLocationInWindow(it) }
        .let { (x, y) -> x + view.width * fractionX to y + view.height / 2f }

    fun tap(view: View) {
        val (x, y) = centre(view)
        val down = SystemClock.uptimeMillis()
        send(view, down, MotionEvent.ACTION_DOWN, x, y)
        ScreenDriver.idle(50)
        send(view, down, MotionEvent.ACTION_UP, x, y)
        ScreenDriver.idle()
    }

    /** Presses at the view (held first for a long press when holdMillis > 0), moves by (dx, dy) in steps and lifts. */
    fun drag(view: View, dx: Float, dy: Float, holdMillis: Long = 0, fractionX: Float = 0.5f) {
        val (x, y) = centre(view, fractionX)
        val down = SystemClock.uptimeMillis()
        send(view, down, MotionEvent.ACTION_DOWN, x, y)
        ScreenDriver.idle(holdMillis.coerceAtLeast(50))
        for (step in 1..10) {
            send(view, down, MotionEvent.ACTION_MOVE, x + dx * step / 10, y + dy * step / 10)
            ScreenDriver.idle(50)
        }
        send(view, down, MotionEvent.ACTION_UP, x + dx, y + dy)
        ScreenDriver.idle()
    }

    fun row(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView
}
