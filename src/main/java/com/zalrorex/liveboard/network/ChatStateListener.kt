/*
 * Applies chat-enabled updates from FirebaseClient to the session manager, then the drawing
 * manager, then the event listeners.
 */
package com.zalrorex.liveboard.network

import com.zalrorex.liveboard.network.rest.client.FirebaseClient

internal class ChatStateListener(
    private val sessionManager: SessionManager
) : FirebaseClient.ValueListener<Boolean>() {

    override fun onDataChange(data: Boolean?) {
        // Null data changes nothing.
        data?.let {
            sessionManager.isChatEnabled = it
            sessionManager.drawingManager.updateDrawingChatState(
                sessionManager.drawingId, sessionManager.isChatEnabled
            )
            // Listeners are notified last because ChatStateOnDataChange reads the stored
            // isChatEnabled when it is invoked.
            sessionManager.eventListeners.startSafeIteration(
                ChatStateOnDataChange(sessionManager)
            )
        }
    }

    // Cancellation is ignored.
    override fun onCancelled(exception: Exception) {
    }
}
