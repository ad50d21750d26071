/*
 * Fuller group row than GroupMeta: it adds the dark primary color and the modified date, and holds
 * the three counts as Long. Room builds it through the constructor, matching parameters to
 * ColumnInfo names. Only id lacks a default value.
 */
package com.zalrorex.liveboard.persistence.data

import androidx.room.ColumnInfo

class GroupMetaFull(
    @ColumnInfo(name = "_server_id")
    var id: String,

    @ColumnInfo(name = "_primary_color")
    var primaryColor: Int? = null,

    @ColumnInfo(name = "_primary_color_dark")
    var primaryColorDark: Int? = null,

    @ColumnInfo(name = "_owner_id")
    var ownerId: String? = null,

    @ColumnInfo(name = "_name")
    var name: String? = null,

    @ColumnInfo(name = "owner_name")
    var ownerName: String? = null,

    @ColumnInfo(name = "_created_date")
    var createdDate: Long = 0,

    @ColumnInfo(name = "_modified_date")
    var modifiedDate: Long = 0,

    @ColumnInfo(name = "boards_count")
    var boardsCount: Long = 0,

    @ColumnInfo(name = "recordings_count")
    var recordingsCount: Long = 0,

    @ColumnInfo(name = "members_count")
    var membersCount: Long = 0
)
