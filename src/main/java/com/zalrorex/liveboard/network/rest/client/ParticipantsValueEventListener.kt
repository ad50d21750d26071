/*
 * Rebuilds the full participant list on every change to the watched node: each child is
 * deserialized into a ParticipantDto, given its key as id, and the whole list is sent to the
 * ValueListener.
 */
package com.zalrorex.liveboard.network.rest.client

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.zalrorex.liveboard.domain.data.ParticipantDto
import com.zalrorex.liveboard.network.rest.client.FirebaseClient.ValueListener

internal class ParticipantsValueEventListener(private val valueListener: ValueListener) : ValueEventListener {
    override fun onCancelled(error: DatabaseError) {
        valueListener.onCancelled(error.toException())
    }

    override fun onDataChange(data: DataSnapshot) {
        val participants = arrayListOf<ParticipantDto>()

        // A fresh list is built per snapshot, so a participant deleted on the server is simply
        // absent from the next delivery.
        for (item in data.children) {
            // A child holding no data makes this assertion throw.
            val participant = item.getValue(ParticipantDto::class.java)!!
            val key = item.key
            if (key != null) {
                participant.id = key
                participants += participant
            }
        }

        valueListener.onDataChange(participants)
    }
}
