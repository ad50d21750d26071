/*
 * Reports each newly added message child to a ChildListener as a MessageDto whose id is the
 * child's database key.
 */
package com.zalrorex.liveboard.network.rest.client

import com.google.firebase.database.DataSnapshot
import com.zalrorex.liveboard.domain.data.MessageDto
import com.zalrorex.liveboard.network.rest.client.FirebaseClient.ChildListener
import com.zalrorex.liveboard.network.rest.client.FirebaseClient.SimpleChildEventListener

internal class MessageChildEventListener(private val childListener: ChildListener) : SimpleChildEventListener() {

    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        // Only additions are overridden here; a child holding no data makes the non-null assertion
        // throw.
        val dto = dataSnapshot.getValue(MessageDto::class.java)!!
        dto.id = dataSnapshot.key
        childListener.onChildAdded(dto)
    }
}
