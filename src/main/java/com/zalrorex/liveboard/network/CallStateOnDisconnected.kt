/*
 * Reports a disconnect to one listener as a stopped call, through onCallStopped.
 */
package com.zalrorex.liveboard.network

internal object CallStateOnDisconnected : Function1<SessionManager.EventListener, Unit> {
    override fun invoke(listener: SessionManager.EventListener) {
        listener.onCallStopped()
    }
}
