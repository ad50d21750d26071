/*
 * Firebase mapping of a drawing page that converts to and from PageEntity. The page number is kept
 * out of Firebase, so it has to be set from outside, as fromPageEntity does.
 */
package com.zalrorex.liveboard.domain.data

import com.google.firebase.database.Exclude
import com.zalrorex.liveboard.drawing.PageBackgroundType
import com.zalrorex.liveboard.persistence.entity.PageEntity

class PageDto {
    /**
     * Excluded from Firebase, so a freshly read DTO has no number until the caller sets it.
     */
    @get:Exclude
    var number: Int? = null
    var width: Int? = null
    var height: Int? = null
    var backgroundColor: Int? = null
    var backgroundType: String? = null
    var deleted: Boolean? = null

    /**
     * Returns null while number is unset. drawingId comes from the caller because the DTO does not
     * carry it. A missing backgroundType becomes the name of PageBackgroundType.NONE and a missing
     * deleted becomes false. Width, height and color stay nullable.
     */
    fun toPageEntity(drawingId: Long): PageEntity? {
        val nb = this.number
        return if (nb != null) {
            PageEntity(
                drawingId = drawingId,
                number = nb,
                width = this.width,
                height = this.height,
                backgroundColor = this.backgroundColor,
                backgroundType = this.backgroundType ?: PageBackgroundType.NONE.name,
                deleted = this.deleted ?: false,
            )
        } else {
            null
        }
    }

    companion object {
        /**
         * Copies every field, including number, so the result converts back with toPageEntity. The
         * drawingId is not kept.
         */
        fun fromPageEntity(page: PageEntity): PageDto {
            return PageDto().apply {
                this.number = page.number
                this.width = page.width
                this.height = page.height
                this.backgroundColor = page.backgroundColor
                this.backgroundType = page.backgroundType
                this.deleted = page.deleted
            }
        }
    }
}
