/*
 * Forwards a participant's joined time, read as a Long, to a ValueListener on each change; errors
 * arrive through onCancelled as exceptions.
 */
package com.zalrorex.liveboard.network.rest.client

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.zalrorex.liveboard.network.rest.client.FirebaseClient.ValueListener

internal class ParticipantJoinedTimeValueEventListener(private val valueListener: ValueListener) : ValueEventListener {
    override fun onCancelled(error: DatabaseError) {
        valueListener.onCancelled(error.toException())
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // Null is passed when the location holds nothing, so callers cannot assume a value.
        valueListener.onDataChange(dataSnapshot.getValue(Long::class.java))
    }
}
