/*
 * Bundles a group's owner, which may be null, its member contacts and a list of invited-member
 * strings.
 */
package com.zalrorex.liveboard.domain.data

import com.zalrorex.liveboard.persistence.room.entity.ContactEntity

data class GroupMembersData(
    val owner: ContactEntity?,
    val members: List<ContactEntity>,
    val invitedMembers: List<String>
)
