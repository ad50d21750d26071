/*
 * Room entity for the action table, where each row is one action stored against a drawing id and
 * page number, with its order, type, data text and creator and receiver ids.
 */
package com.zalrorex.liveboard.persistence.room.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index lets an action id repeat across drawings but only once within a drawing. The
 * second index covers lookups by drawing, then order and page.
 */
@Entity(
    tableName = "action", indices = [
        Index(
            name = "unique_action__action_id__drawing_id",
            value = ["_action_id", "_drawing_id"],
            unique = true
        ),
        Index(
            name = "action__drawing_id__order__page_number",
            value = ["_drawing_id", "_order", "_page_number"],
            unique = false
        )
    ]
)
/**
 * An id of 0 lets Room generate the key on insert, and uploaded is nullable, so it can be true,
 * false or unset.
 */
class ActionEntity(

    @ColumnInfo(name = "_id")
    @PrimaryKey(autoGenerate = true)
    var id: Long,

    @ColumnInfo(name = "_action_id")
    var actionId: String,

    @ColumnInfo(name = "_drawing_id")
    var drawingId: Long = 0,

    @ColumnInfo(name = "_page_number")
    var pageNumber: Int = 0,

    @ColumnInfo(name = "_creator_id")
    var creatorId: String? = null,

    @ColumnInfo(name = "_receiver_id")
    var receiverId: String? = null,

    @ColumnInfo(name = "_order")
    var order: Int = 0,

    @ColumnInfo(name = "_data")
    var data: String? = null,

    @ColumnInfo(name = "_type")
    var type: String? = null,

    @ColumnInfo(name = "_created_time")
    var createdTime: Long = 0,

    @ColumnInfo(name = "_uploaded")
    var uploaded: Boolean? = null,

    @ColumnInfo(name = "_image_file_name")
    var imageFileName: String? = null,
)
