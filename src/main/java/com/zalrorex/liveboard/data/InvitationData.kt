/*
 * Collects picked contacts and typed email addresses in two mutable lists, then turns them into
 * participant data that holds each contact's server id and a copy of the emails.
 */
package com.zalrorex.liveboard.data

import com.zalrorex.liveboard.domain.data.ParticipantsData
import com.zalrorex.liveboard.persistence.room.entity.ContactEntity

class InvitationData {
    val contacts = mutableListOf<ContactEntity>()
    val emails = mutableListOf<String>()

    fun isEmpty(): Boolean {
        return contacts.isEmpty() && emails.isEmpty()
    }

    fun clear() {
        contacts.clear()
        emails.clear()
    }

    fun toParticipantsData(): ParticipantsData {
        return ParticipantsData(
            contacts.map {
                // Only the server id of each contact is passed on; the rest of the entity is
                // dropped.
                it.serverId
            },
            emails.toList()
        )
    }
}
