/*
 * Fills a notification row with a localized joined message by formatting the participant's name
 * into the message_participant_joined string resource. Unlike message notifications, it leaves the
 * card color unchanged.
 */
package com.zalrorex.liveboard.pages.screens

import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import com.zalrorex.liveboard.R

@StabilityInferred(parameters = 1)
class ParticipantJoinedNotification(val name: String): Notification(){
    override fun bind(notificationView: ViewGroup) {
        val notificationMessage = notificationView.findViewById<TextView>(R.id.session_notification)
        val message = notificationView.context.getString(R.string.message_participant_joined, name)
        notificationMessage.text = message
    }
}
