/*
 * Tells a listener the connection stopped with code 0, the same call
 * ParticipantDeviceIdStoppedType0 makes.
 */
package com.zalrorex.liveboard.network

object ParticipantLastJoinedTimeListenerOnDataChange: (SessionManager.EventListener) -> Unit {
    override fun invoke(listener: SessionManager.EventListener) {
        listener.onConnectionStopped(0)
    }
}
