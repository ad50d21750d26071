/*
 * Turns Firebase child events on pages into PageDto objects for a ChildListener. For additions,
 * changes and removals alike, the snapshot is deserialized and the page number is taken from the
 * child key, so the number comes from the key, not the stored body.
 */
package com.zalrorex.liveboard.network.rest.client

import com.google.firebase.database.DataSnapshot
import com.zalrorex.liveboard.domain.data.PageDto
import com.zalrorex.liveboard.network.rest.client.FirebaseClient.ChildListener
import com.zalrorex.liveboard.network.rest.client.FirebaseClient.SimpleChildEventListener

internal class PagesDataChildEventListener(private val childListener: ChildListener) : SimpleChildEventListener() {
    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        val dto = dataSnapshot.getValue(PageDto::class.java)!!
        // The key must parse as an integer: a child named "3" gives number 3, while a non-numeric
        // key makes toInt throw NumberFormatException.
        dto.number = dataSnapshot.key!!.toInt()
        childListener.onChildAdded(dto)
    }

    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
        val dto = dataSnapshot.getValue(PageDto::class.java)!!
        dto.number = dataSnapshot.key!!.toInt()
        childListener.onChildChanged(dto)
    }

    override fun onChildRemoved(dataSnapshot: DataSnapshot) {
        val dto = dataSnapshot.getValue(PageDto::class.java)!!
        dto.number = dataSnapshot.key!!.toInt()
        childListener.onChildRemoved(dto)
    }
}
