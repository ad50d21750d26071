/*
 * Maps one row of the Room table page: a numbered page of a drawing with optional order, size and
 * background, plus a deleted flag.
 */
package com.zalrorex.liveboard.persistence.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The pair of drawing_id and number is unique, so each page number appears only once per drawing.
 */
@Entity(
    tableName = "page",
    indices = [Index(
        name = "unique_page__drawing_id__number",
        value = ["drawing_id", "number"],
        unique = true
    )]
)
class PageEntity constructor(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "id") var id: Long = 0,
    @ColumnInfo(name = "drawing_id") var drawingId: Long,
    @ColumnInfo(name = "number") var number: Int,
    @ColumnInfo(name = "order") var order: Int? = null,
    @ColumnInfo(name = "width") var width: Int? = null,
    @ColumnInfo(name = "height") var height: Int? = null,
    @ColumnInfo(name = "background_color") var backgroundColor: Int? = null,
    @ColumnInfo(name = "background_type") var backgroundType: String? = null,
    @ColumnInfo(name = "deleted") var deleted: Boolean = false,
) {
    /**
     * Renders every field inside braces as name = value pairs.
     */
    override fun toString(): String {
        return "{id = $id, drawingId = $drawingId, number = $number, order = $order, width = $width, height = $height, backgroundColor = $backgroundColor, backgroundType = $backgroundType, deleted = $deleted}"
    }
}
