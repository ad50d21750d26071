/*
 * Tracks from FirebaseClient Boolean updates whether a session call is in progress; only a real
 * change clears callRejected and notifies listeners.
 */
package com.zalrorex.liveboard.network

import com.zalrorex.liveboard.network.rest.client.FirebaseClient

internal class ConferenceStateListener(
    private val sessionManager: SessionManager
) : FirebaseClient.ValueListener<Boolean>() {

    override fun onDataChange(data: Boolean?) {
        data?.let {
            // An equal repeat, such as true after true, returns early and touches nothing.
            if(sessionManager.isSessionCallInProgress == it) return;
            sessionManager.isSessionCallInProgress = it
            sessionManager.callRejected = false
            sessionManager.eventListeners.startSafeIteration(
                ConferenceStateOnDataChange(
                    sessionManager
                )
            )
        }
    }

    // Cancellation is ignored.
    override fun onCancelled(exception: Exception) {
    }
}
