/*
 * Links a contact id to a group id, with one row per membership.
 */
package com.zalrorex.liveboard.persistence.room.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index rejects a second row with the same contact and group pair, unless the insert's
 * conflict strategy ignores or replaces it.
 */
@Entity(
    tableName = "group_contact_link",
    indices = [
        Index(
            value = ["_contact_id", "_group_id"],
            name = "unique_group_contact_link__contact_id__group_id",
            unique = true
        )
    ]
)
data class GroupContactEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    var id: Long? = null,

    @ColumnInfo(name = "_contact_id") var contactId: String? = null,

    @ColumnInfo(name = "_group_id") var groupId: String? = null
)
