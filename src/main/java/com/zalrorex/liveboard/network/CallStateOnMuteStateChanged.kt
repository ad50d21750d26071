/*
 * Holds a mute flag fixed at construction and passes it to the listener it is invoked with.
 */
package com.zalrorex.liveboard.network

internal class CallStateOnMuteStateChanged(
    private val muted: Boolean
) : Function1<SessionManager.EventListener, Unit>
{
    override fun invoke(listener: SessionManager.EventListener) {
        listener.onMuteStateChanged(muted)
    }
}
