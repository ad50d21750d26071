/*
 * Stores one chat message for a board, with its sender, text, code, order and creation time.
 */
package com.zalrorex.liveboard.persistence.room.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The String id is not generated, so the caller must supply it. boardId maps to the _drawing_id
 * column.
 */
@Entity(tableName = "message")
class MessageEntity(
    @PrimaryKey
    @ColumnInfo(name = "_id")
    var id: String,

    @ColumnInfo(name = "_drawing_id")
    var boardId: Long = 0,

    @ColumnInfo(name = "_code")
    var code: String? = null,

    @ColumnInfo(name = "_sender_id")
    var senderId: String? = null,

    @ColumnInfo(name = "_sender_name")
    var senderName: String? = null,

    @ColumnInfo(name = "_text")
    var text: String? = null,

    @ColumnInfo(name = "_order")
    var order: Int? = null,

    @ColumnInfo(name = "_created_date")
    var createdDate: Long? = null
)
