/*
 * Group summary that Room builds through the constructor, matching each parameter to its
 * ColumnInfo name. Only id, the group's server id, is required and non-null. The owner name and
 * the three counts come from columns without the underscore prefix.
 */
package com.zalrorex.liveboard.persistence.data

import androidx.room.ColumnInfo

class GroupMeta(
    @ColumnInfo(name = "_server_id")
    var id: String,

    @ColumnInfo(name = "_primary_color")
    var color: Int? = null,

    @ColumnInfo(name = "_owner_id")
    var ownerId: String? = null,

    @ColumnInfo(name = "_name")
    var name: String? = null,

    @ColumnInfo(name = "_created_date")
    var createdDate: Long = 0,

    @ColumnInfo(name = "owner_name")
    var ownerName: String? = null,

    @ColumnInfo(name = "boards_count")
    var boardsCount: Int = 0,

    @ColumnInfo(name = "recordings_count")
    var recordingsCount: Int = 0,

    @ColumnInfo(name = "members_count")
    var membersCount: Int = 0
)
