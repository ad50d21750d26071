/*
 * Reads session options into a SessionOptionsDto and passes them to a ValueListener only when a
 * value was actually read.
 */
package com.zalrorex.liveboard.network.rest.client

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.zalrorex.liveboard.network.data.SessionOptionsDto
import com.zalrorex.liveboard.network.rest.client.FirebaseClient.ValueListener
import com.zalrorex.liveboard.util.LogUtils

internal class SessionOptionsValueEventListener(private val valueListener: ValueListener) : ValueEventListener {
    override fun onCancelled(error: DatabaseError) {
        valueListener.onCancelled(error.toException())
    }

    override fun onDataChange(data: DataSnapshot) {
        // If deserialization throws, the exception is logged and the update dropped, so the
        // listener hears neither data nor cancellation.
        val sessionOptions = try {
            data.getValue(SessionOptionsDto::class.java)
        } catch (e: Exception) {
            LogUtils.logException(e)
            return
        }
        // An empty location yields null and is skipped, unlike the other value listeners here,
        // which forward null.
        if (sessionOptions != null) {
            valueListener.onDataChange(sessionOptions)
        }
    }
}
