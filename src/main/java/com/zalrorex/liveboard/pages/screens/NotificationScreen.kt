/*
 * Shows a stack of short-lived notification rows over the board fragment's root layout. onAddView
 * must run first to inflate the container. Until then, and after onRemoveView, addNotification
 * does nothing. Each added row schedules its own removal on a main-thread handler. callbackQueue
 * pairs each row with its pending callback, so removing a row early also cancels its timer.
 */
package com.zalrorex.liveboard.pages.screens

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.compose.runtime.internal.StabilityInferred
import androidx.constraintlayout.widget.ConstraintLayout
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.pages.fragments.BoardFragment

@StabilityInferred(parameters = 0)
class NotificationScreen: BoardScreen() {

    companion object {
        private const val NOTIFICATIONS_MAX_COUNT = 5
        /**
         * Milliseconds each row stays on screen before its scheduled removal.
         */
        private const val ITEM_DURATION = 4000L
    }

    private var layoutInflater: LayoutInflater? = null
    private val callbackQueue = mutableListOf<RemoveTask>()
    /**
     * Bound to the main looper, so timed removals run on the UI thread that owns the views.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var notificationContainer: LinearLayout? = null
    override fun onAddView(fragment: BoardFragment) {
        layoutInflater = LayoutInflater.from(fragment.requireActivity())
        val view = fragment.requireView()

        val canvasLayout = view.findViewById<ConstraintLayout>(R.id.rootView)
        val notificationScreenLayout = layoutInflater!!.inflate(R.layout.screen_notification, canvasLayout, true)
        notificationContainer = notificationScreenLayout.findViewById(R.id.notificationContainer)
    }

    override fun onRemoveView() {
        // Cancels every pending timer while the container reference is still set.
        removeNotifications()
        notificationContainer = null
        layoutInflater = null
    }

    fun addNotification(notification: Notification) {
        if (layoutInflater == null || notificationContainer == null) return

        // attachToRoot is false: the row is bound here and attached later by addTemporaryView,
        // after old rows are trimmed.
        val notificationView = layoutInflater!!.inflate(R.layout.item_session_notification, notificationContainer, false)
        notification.bind(notificationView as ViewGroup)

        // Drop the oldest notifications to make room for the new one
        while (notificationContainer!!.childCount >= NOTIFICATIONS_MAX_COUNT) {
            // Index 0 is the oldest row because new rows are appended at the end. With five rows
            // showing, one pass removes the oldest and the new row becomes the fifth.
            val oldestView = notificationContainer!!.getChildAt(0)
            removeTemporaryView(oldestView)
        }
        addTemporaryView(notificationView)
    }

    fun removeNotifications(): LinearLayout? {
        if (notificationContainer == null) return null
        while (notificationContainer!!.childCount > 0) {
            val view = notificationContainer!!.getChildAt(0)
            removeTemporaryView(view)
        }
        return notificationContainer
    }

    private fun removeTemporaryView(view: View): LinearLayout? {
        if (notificationContainer == null) return null
        notificationContainer!!.removeView(view)

        // Only the first matching task is removed. Returning right after removeAt avoids iterating
        // a list that was just modified.
        for ((index, task) in callbackQueue.withIndex()) {
            if (task.view == view) {
                handler.removeCallbacks(task.callback)
                callbackQueue.removeAt(index)
                return notificationContainer
            }
        }
        return notificationContainer
    }

    private fun addTemporaryView(view: View): LinearLayout? {
        if (notificationContainer == null) return null
        notificationContainer!!.addView(view)
        // The timer goes through removeTemporaryView, so a timed-out row also leaves
        // callbackQueue.
        val callback = Runnable { removeTemporaryView(view) }
        handler.postDelayed(callback, ITEM_DURATION)
        callbackQueue.add(RemoveTask(view, callback))
        return notificationContainer
    }

    private class RemoveTask(val view: View, val callback: Runnable)
}
