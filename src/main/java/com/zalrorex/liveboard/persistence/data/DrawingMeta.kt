/*
 * Room fills this from a query result by matching result columns to the ColumnInfo names. It is
 * built with the no-argument constructor, after which each field is set. firstPageNumber reads a
 * column named number, not an underscore-prefixed one.
 */
package com.zalrorex.liveboard.persistence.data

import androidx.room.ColumnInfo

class DrawingMeta {
    @ColumnInfo(name = "_id")
    var id = 0L

    @ColumnInfo(name = "_name")
    var name: String? = null

    @ColumnInfo(name = "_shared")
    var isShared = false

    @ColumnInfo(name = "_owner_id")
    var ownerId: String? = null

    @ColumnInfo(name = "number")
    var firstPageNumber: Int? = null

    @ColumnInfo(name = "_thumbnail_url")
    var thumbnailURL: String? = null

    @ColumnInfo(name = "_finished")
    var isFinished = false

    @ColumnInfo(name = "_modified_date")
    var lastModified: Long = 0

    @ColumnInfo(name = "_created_date")
    var createdDate: Long = 0
}
