/*
 * On each value snapshot, builds a list of ParticipantDto with toParticipantsDto and passes it to
 * onDataChange.
 */
package com.zalrorex.liveboard.network.firebase

import com.zalrorex.liveboard.network.data.ParticipantDto
import dev.gitlive.firebase.database.DataSnapshot

class ParticipantsHandler constructor(private val valueListener: FirebaseClient.ValueListener<List<ParticipantDto>>) :
    (DataSnapshot) -> Unit {

    override fun invoke(snapshot: DataSnapshot) {
        // The listener receives the full list on every change, not one entry per change.
        val participants = snapshot.toParticipantsDto()
        valueListener.onDataChange(participants)
    }
}
