/*
 * Function object that tells a listener the connection stopped with code 0.
 */
package com.zalrorex.liveboard.network

object ParticipantDeviceIdStoppedType0: (SessionManager.EventListener) -> Unit {
    override fun invoke(listener: SessionManager.EventListener) {
        listener.onConnectionStopped(0)
    }
}
