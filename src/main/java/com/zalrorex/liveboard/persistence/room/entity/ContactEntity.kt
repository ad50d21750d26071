/*
 * Room entity for the contact table, holding one row per server-side contact with an optional name
 * and profile image URL.
 */
package com.zalrorex.liveboard.persistence.room.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows at most one local row for each server_id.
 */
@Entity(
    tableName = "contact", indices = [
        Index(name = "unique_contact__server_id", unique = true, value = ["server_id"])
    ]
)
data class ContactEntity(

    @ColumnInfo(name = "id")
    @PrimaryKey(autoGenerate = true)
    var id: Long,

    @ColumnInfo(name = "server_id")
    var serverId: String,

    @ColumnInfo(name = "name")
    var name: String? = null,

    @ColumnInfo(name = "profile_image_url")
    var imageUrl: String? = null
)
