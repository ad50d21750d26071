/*
 * Function object that tells a listener the connection stopped with code 1.
 */
package com.zalrorex.liveboard.network

object ParticipantDeviceIdStoppedType1: (SessionManager.EventListener) -> Unit {
    override fun invoke(listener: SessionManager.EventListener) {
        listener.onConnectionStopped(1)
    }
}
