/*
 * Maps one row of the Room "page" table to a page belonging to a drawing. Width, height,
 * background and color are optional and stay null until set. Deletion is recorded in the deleted
 * flag rather than by removing the row. toString prints every column for debugging.
 */
package com.zalrorex.liveboard.persistence.room.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows at most one row per drawing for a given page number, so inserting a
 * second row with the same drawing_id and number breaks the constraint.
 */
@Entity(
    tableName = "page",
    indices = [Index(
        "drawing_id", "number", unique = true, name = "unique_page__drawing_id__number"
    )]
)
class PageEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Long = 0,
    @ColumnInfo(name = "drawing_id")
    var drawingId: Long,
    @ColumnInfo(name = "number")
    var number: Int,
    @ColumnInfo(name = "order")
    var order: Int? = null,
    @ColumnInfo(name = "width")
    var width: Int? = null,
    @ColumnInfo(name = "height")
    var height: Int? = null,
    @ColumnInfo(name = "background_color")
    var backgroundColor: Int? = null,
    @ColumnInfo(name = "background_type")
    var backgroundType: String? = null,
    @ColumnInfo(name = "deleted")
    var deleted: Boolean = false,
    @ColumnInfo(name = "color")
    var color: String? = null
) {
    /**
     * Nullable columns print as "null".
     */
    override fun toString(): String {
        return "{" +
                "id = $id" +
                ", drawingId = $drawingId" +
                ", number = $number" +
                ", order = $order" +
                ", width = $width" +
                ", height = $height" +
                ", backgroundColor = $backgroundColor" +
                ", backgroundType = $backgroundType" +
                ", deleted = $deleted" +
                ",color = $color" +
                ", }"
    }
}
