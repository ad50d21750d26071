/*
 * Fills an inflated notification row with a chat message and tints the row's card with the color
 * that the shared ParticipantColorManager returns for the sender's participant id.
 */
package com.zalrorex.liveboard.pages.screens

import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.compose.runtime.internal.StabilityInferred
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.ParticipantColorManager

@StabilityInferred(parameters = 1)
class MessageNotification(val message: String, val participantId: String) : Notification() {
    override fun bind(notificationView: ViewGroup) {
        val notificationMessage = notificationView.findViewById<TextView>(R.id.session_notification)
        val notificationCard = notificationView.findViewById<CardView>(R.id.session_notification_background)
        // The color is looked up on each bind; the id itself is never shown.
        val color = ParticipantColorManager.getInstance().getParticipantColor(participantId)
        notificationCard.setCardBackgroundColor(color)
        notificationMessage.text = message
    }
}
