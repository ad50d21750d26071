/*
 * Reports the session manager's isSessionCallInProgress, read at invoke time, to a listener's
 * onConferanceStateChanged callback.
 */
package com.zalrorex.liveboard.network

internal class ConferenceStateOnDataChange(
    private val sessionManager: SessionManager
) : Function1<SessionManager.EventListener, Unit> {

    override fun invoke(listener: SessionManager.EventListener) {
        listener.onConferanceStateChanged(sessionManager.isSessionCallInProgress)
    }
}
