/*
 * Watches a participant's drawing permission flag and forwards it as a nullable Boolean, with
 * cancellations converted to exceptions.
 */
package com.zalrorex.liveboard.network.rest.client

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.zalrorex.liveboard.network.rest.client.FirebaseClient.ValueListener

internal class ParticipantDrawingPermissionValueEventListener(private val valueListener: ValueListener) : ValueEventListener {

    override fun onCancelled(error: DatabaseError) {
        valueListener.onCancelled(error.toException())
    }

    override fun onDataChange(data: DataSnapshot) {
        // Missing data at the location is reported as null, not as false.
        valueListener.onDataChange(data.getValue(Boolean::class.java))
    }
}
