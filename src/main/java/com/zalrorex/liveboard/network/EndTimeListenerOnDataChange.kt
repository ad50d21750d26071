/*
 * Tells a listener the connection stopped, passing code 2.
 */
package com.zalrorex.liveboard.network

object EndTimeListenerOnDataChange: (SessionManager.EventListener) -> Unit {
    override fun invoke(listener: SessionManager.EventListener) {
        listener.onConnectionStopped(2)
    }
}
