/*
 * Converts a network group into its database entity. The invited emails become one comma-joined
 * string, or stay null, and the two theme colours are resolved.
 */
package com.zalrorex.liveboard.domain.converters

import android.graphics.Color
import com.zalrorex.liveboard.network.data.GroupDto
import com.zalrorex.liveboard.persistence.room.entity.GroupEntity

fun GroupDto.toGroupEntity(): GroupEntity {
    val group = GroupEntity(
        name = this.name,
        serverId = this.id,
        ownerId = this.ownerId,
        createdDate = this.createdAt,
        modifiedDate = this.updatedAt,
        invitedEmails = this.invited?.joinToString(",")
    )

    // Only a list of exactly two colour strings is used, the last as primary and the first as
    // dark. One or three entries fall back to the defaults. Color.parseColor throws
    // IllegalArgumentException on a string it cannot parse, which fails the whole conversion.
    if (this.colors == null || this.colors.size != 2) {
        group.primaryColor = GROUP_PRIMARY_DEFAULT_COLOR
        group.primaryColorDark = GROUP_PRIMARY_DARK_DEFAULT_COLOR
    } else {
        group.primaryColor = Color.parseColor(this.colors.last())
        group.primaryColorDark = Color.parseColor(this.colors.first())
    }


    return group
}

private const val GROUP_PRIMARY_DEFAULT_COLOR = -16746133
private const val GROUP_PRIMARY_DARK_DEFAULT_COLOR = -16757696
