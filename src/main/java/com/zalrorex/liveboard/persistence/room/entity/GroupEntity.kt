/*
 * Holds one group: its server and owner ids, name, timestamps, two color ints and invited emails
 * kept in a single string.
 */
package com.zalrorex.liveboard.persistence.room.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index keeps each non-null _server_id to one row, though SQLite lets several rows hold
 * NULL there. Because group is an SQL keyword, hand-written queries must quote the table name.
 */
@Entity(
    tableName = "group",
    indices = [
        Index(
            value = ["_server_id"],
            name = "unique_group__server_id",
            unique = true
        )
    ]
)
class GroupEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    var id: Long? = null,

    @ColumnInfo(name = "_server_id") var serverId: String? = null,

    @ColumnInfo(name = "_owner_id") var ownerId: String? = null,

    @ColumnInfo(name = "_name") var name: String? = null,

    @ColumnInfo(name = "_created_date") var createdDate: Long? = null,

    @ColumnInfo(name = "_modified_date") var modifiedDate: Long? = null,

    @ColumnInfo(name = "_primary_color") var primaryColor: Int = 0,

    @ColumnInfo(name = "_primary_color_dark") var primaryColorDark: Int = 0,

    @ColumnInfo(name = "_invited_emails") var invitedEmails: String? = null
)
