/*
 * Fills the shared session notification text view with the end-call message each time the
 * notification view is bound.
 */
package com.zalrorex.liveboard.pages.screens

import android.view.ViewGroup
import android.widget.TextView
import com.zalrorex.liveboard.R

object EndCallNotification : Notification() {

    override fun bind(notificationView: ViewGroup) {
        val textView = notificationView.findViewById<TextView>(R.id.session_notification)
        textView.text = notificationView.context.getString(R.string.message_end_call)
    }

}
