/*
 * Room fills this class's properties from query result columns, using the names in each ColumnInfo
 * annotation rather than the property names.
 */
package com.zalrorex.liveboard.persistence.models

import androidx.room.ColumnInfo

/**
 * Every column is underscore-prefixed except number, which maps to firstPageNumber and may be
 * null.
 */
data class DrawingMeta(
    @ColumnInfo(name = "_id")
    var id: Long = 0,

    @ColumnInfo(name = "_name")
    var name: String? = null,

    @ColumnInfo(name = "_shared")
    var isShared: Boolean = false,

    @ColumnInfo(name = "_finished")
    var isFinished: Boolean = false,

    @ColumnInfo(name = "_thumbnail_url")
    var thumbnailURL: String? = null,

    @ColumnInfo(name = "_modified_date")
    var lastModified: Long = 0,

    @ColumnInfo(name = "_created_date")
    var createdDate: Long = 0,

    @ColumnInfo(name = "_owner_id")
    var ownerId: String? = null,

    @ColumnInfo(name = "number")
    var firstPageNumber: Int? = null
)
