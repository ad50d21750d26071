/*
 * Turns each child event's snapshot into an ActionDto and passes it to onChildChanged; if the
 * conversion gives null, the listener is not called.
 */
package com.zalrorex.liveboard.network.firebase

import com.zalrorex.liveboard.network.data.actions.ActionDto
import dev.gitlive.firebase.database.ChildEvent

class ActionChangedHandler(private val childListener: FirebaseClient.ChildListener<ActionDto>) : (ChildEvent) -> Unit {
    override fun invoke(event: ChildEvent) {
        // The event type is not checked here.
        event.snapshot.toActionDto()?.let { childListener.onChildChanged(it) }
    }
}
