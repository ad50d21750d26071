/*
 * Passes the session manager's isChatEnabled, read at invoke time rather than construction, to a
 * listener's onChatStateChanged.
 */
package com.zalrorex.liveboard.network

internal class ChatStateOnDataChange(
    private val sessionManager: SessionManager
) : Function1<SessionManager.EventListener, Unit> {
    override fun invoke(listener: SessionManager.EventListener) {
        listener.onChatStateChanged(sessionManager.isChatEnabled)
    }
}
