/*
 * Tells one event listener, through onCallStopped, that a failed connection ended the call.
 */
package com.zalrorex.liveboard.network

internal object CallStateOnConnectFailed : Function1<SessionManager.EventListener, Unit> {
    override fun invoke(listener: SessionManager.EventListener) {
        listener.onCallStopped()
    }
}
