/*
 * Expands a group's contact id list into one group-contact link row per member and can leave out
 * the owner.
 */
package com.zalrorex.liveboard.domain.converters

import com.zalrorex.liveboard.network.data.GroupDto
import com.zalrorex.liveboard.persistence.room.entity.GroupContactEntity

fun GroupDto.toGroupContactEntities(
    excludeOwner: Boolean = false
): List<GroupContactEntity> {

    // A null contact list gives an empty result. With excludeOwner false the filter keeps every
    // id, duplicates included.
    return this.contacts
        .orEmpty()
        .filter { contactId ->
            !(excludeOwner && contactId == this.ownerId)
        }
        .map { contactId ->
            GroupContactEntity(
                groupId = this.id,
                contactId = contactId
            )
        }
}
