/*
 * Filters a Firebase child-event stream: each added, changed or removed snapshot becomes an action
 * through FirebaseClient.makeActionFromSnapshot and reaches the wrapped listener only when it is
 * Temporary.
 */
package com.zalrorex.liveboard.network.rest.client

import com.google.firebase.database.DataSnapshot
import com.zalrorex.liveboard.actions.Temporary

/** Forwards only temporary actions to the given child listener. */
class TemporaryActionChildListener(private val childListener: FirebaseClient.ChildListener) : FirebaseClient.SimpleChildEventListener() {
    override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {
        val action = FirebaseClient.makeActionFromSnapshot(dataSnapshot)
        if (action is Temporary) {
            childListener.onChildAdded(action)
        }
    }

    override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {
        val action = FirebaseClient.makeActionFromSnapshot(dataSnapshot)
        if (action is Temporary) {
            childListener.onChildChanged(action)
        }
    }

    /**
     * Removal parses the removed snapshot afresh, so it is forwarded only if that snapshot still
     * yields a Temporary action; the sibling key s is ignored throughout.
     */
    override fun onChildRemoved(dataSnapshot: DataSnapshot) {
        val action = FirebaseClient.makeActionFromSnapshot(dataSnapshot)
        if (action is Temporary) {
            childListener.onChildRemoved(action)
        }
    }
}
