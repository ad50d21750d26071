/*
 * Tells one event listener, through onCallStarted, that the call has started.
 */
package com.zalrorex.liveboard.network

internal object CallStateOnConnected : Function1<SessionManager.EventListener, Unit> {
    override fun invoke(listener: SessionManager.EventListener) {
        listener.onCallStarted()
    }
}
