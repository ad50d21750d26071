/*
 * Converts a drawing's pages between a Firebase-style pair (page numbers in display order, plus a
 * map from page number as a string to its PageDto) and a flat list of PageEntity rows.
 * fromPageEntityList builds the pair from stored rows, and toPageEntityList turns it back into
 * rows whose order field is each page's position in orders. Deleted pages stay in the map but not
 * in orders, so a round trip through both methods drops them.
 */
package com.zalrorex.liveboard.domain.data

import com.zalrorex.liveboard.persistence.entity.PageEntity

class PagesDataDto {
    var orders: List<Int>? = null
    var data: Map<String, PageDto>? = null

    /**
     * Returns an empty list when either orders or data is null. A page is kept only if its number
     * appears in orders and its PageDto yields an entity.
     */
    fun toPageEntityList(drawingId: Long): List<PageEntity> {
        val pageEntities: MutableList<PageEntity> = ArrayList()
        val orders: List<Int>? = orders
        val data: Map<String, PageDto>? = data
        if (orders != null && data != null) {
            for ((key, pageDto) in data) {
                // A key that is not a plain integer makes toInt throw NumberFormatException, which
                // escapes this method.
                val pageNumber = key.toInt()
                if (pageNumber < 0) {
                    // Negative page numbers are skipped
                    continue
                }
                // Linear search for the first position of the page number in orders. For example,
                // with orders [5, 2] and key "2", pageIndex becomes 1; a number missing from
                // orders leaves -1 and the page is dropped.
                var pageIndex = -1
                for (i in orders.indices) {
                    if (pageNumber == orders[i]) {
                        pageIndex = i
                        break
                    }
                }
                if (pageIndex >= 0) {
                    // The number is copied from the map key into the DTO before conversion, so the
                    // key overrides whatever number the DTO held.
                    pageDto.number = pageNumber
                    pageDto.toPageEntity(drawingId)?.let {
                        it.order = pageIndex
                        pageEntities.add(it)
                    }
                }
            }
        }
        return pageEntities
    }

    companion object {
        /**
         * Rows with the same number overwrite each other in the map, and the last one wins. Order
         * follows the input list, so callers must pass pages already sorted.
         */
        fun fromPageEntityList(pages: List<PageEntity>): PagesDataDto {
            val pageOrders = mutableListOf<Int>()
            val pageMap = mutableMapOf<String, PageDto>()
            pages.forEach {
                val pageNumber = it.number
                // Deleted pages should not be in the order
                if (!it.deleted) {
                    pageOrders.add(pageNumber)
                }
                pageMap[it.number.toString()] = PageDto.fromPageEntity(it)
            }
            val pagesDataDto = PagesDataDto()
            pagesDataDto.orders = pageOrders
            pagesDataDto.data = pageMap
            return pagesDataDto
        }
    }
}
