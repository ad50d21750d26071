/*
 * Adapts a Firebase value listener to FirebaseClient.ValueListener, reading each snapshot as a
 * Long and passing database errors on as exceptions.
 */
package com.zalrorex.liveboard.network.rest.client

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class SessionStartTimeListener(private val valueListener: FirebaseClient.ValueListener) :
    ValueEventListener {
    override fun onCancelled(error: DatabaseError) {
        valueListener.onCancelled(error.toException())
    }

    override fun onDataChange(data: DataSnapshot) {
        // An absent node reads as null.
        valueListener.onDataChange(data.getValue(Long::class.java))
    }
}
