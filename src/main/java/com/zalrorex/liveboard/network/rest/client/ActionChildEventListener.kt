/*
 * Turns Firebase child events on actions into ChildListener calls: each added, changed or removed
 * snapshot becomes an action through makeActionFromSnapshot and is forwarded under the same event
 * name.
 */
package com.zalrorex.liveboard.network.rest.client

import com.google.firebase.database.DataSnapshot
import com.zalrorex.liveboard.network.rest.client.FirebaseClient.ChildListener
import com.zalrorex.liveboard.network.rest.client.FirebaseClient.Companion.makeActionFromSnapshot
import com.zalrorex.liveboard.network.rest.client.FirebaseClient.SimpleChildEventListener

internal class ActionChildEventListener(private val childListener: ChildListener) : SimpleChildEventListener() {

    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        childListener.onChildAdded(makeActionFromSnapshot(dataSnapshot))
    }

    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
        childListener.onChildChanged(makeActionFromSnapshot(dataSnapshot))
    }

    /**
     * Removals are converted the same way, so the listener gets the removed action's last stored
     * data rather than just its key.
     */
    override fun onChildRemoved(dataSnapshot: DataSnapshot) {
        childListener.onChildRemoved(makeActionFromSnapshot(dataSnapshot))
    }
}
