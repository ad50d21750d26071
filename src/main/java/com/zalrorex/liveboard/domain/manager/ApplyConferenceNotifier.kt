/*
 * Wraps a conference, which may be null, as a function that passes it to a listener's
 * conference-state callback.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.domain.data.Conference

private class ApplyConferenceNotifier(val conference: Conference?) :
    (SessionManager.EventListener) -> Unit {
    override fun invoke(listener: SessionManager.EventListener) {
        listener.onConferenceStateChanged(conference)
    }
}
