/*
 * Converts Firebase value events into FirebaseClient.ValueListener calls, handing on the stored
 * number as a Long or the error as an exception.
 */
package com.zalrorex.liveboard.network.rest.client

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class TimeOffsetListener(private val valueListener: FirebaseClient.ValueListener) : ValueEventListener {
    override fun onCancelled(error: DatabaseError) {
        valueListener.onCancelled(error.toException())
    }

    override fun onDataChange(data: DataSnapshot) {
        // A missing node is passed on as null.
        valueListener.onDataChange(data.getValue(Long::class.java))
    }
}
