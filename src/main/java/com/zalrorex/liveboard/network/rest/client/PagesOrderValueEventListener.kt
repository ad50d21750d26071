/*
 * Reads the page order as a list of integers and hands the whole list to a ValueListener on each
 * change.
 */
package com.zalrorex.liveboard.network.rest.client

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.zalrorex.liveboard.network.rest.client.FirebaseClient.ValueListener

internal class PagesOrderValueEventListener(private val valueListener: ValueListener) : ValueEventListener {

    override fun onCancelled(error: DatabaseError) {
        valueListener.onCancelled(error.toException())
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        val pageOrder = arrayListOf<Int>()
        // Children are read in snapshot order, so values 5, 2, 7 under keys 0, 1, 2 give [5, 2,
        // 7]; an absent node gives an empty list, and a null child value throws.
        dataSnapshot.children.forEach {
            pageOrder.add(it.getValue(Int::class.java)!!)
        }

        valueListener.onDataChange(pageOrder)
    }
}
