/*
 * Turns a network contact into a database row with local id 0. A contact with no server id gives
 * null and no row.
 */
package com.zalrorex.liveboard.domain.converters

import com.zalrorex.liveboard.network.data.ContactDto
import com.zalrorex.liveboard.persistence.room.entity.ContactEntity

fun ContactDto.toContactEntity(): ContactEntity? {
    return ContactEntity(
        id = 0,
        serverId = this.id ?: return null,
        name = this.name,
        imageUrl = this.profileImageUrl
    )
}
