/*
 * Converts a drawing's pages between the network form and page rows. The network form is a map
 * keyed by page-number strings plus an orders list. Going in, only pages with a non-negative
 * number that is listed in orders are kept. Going out, every page enters the map, but only pages
 * that are not deleted enter orders.
 */
package com.zalrorex.liveboard.domain.converters

import com.zalrorex.liveboard.network.data.PageDto
import com.zalrorex.liveboard.network.data.PagesDataDto
import com.zalrorex.liveboard.persistence.room.entity.PageEntity

fun PagesDataDto.toPageEntityList(drawingId: Long): List<PageEntity> {
    val pages = mutableListOf<PageEntity>()
    val orders = this.orders
    val data = this.data
    if (orders != null && data != null) {
        data.forEach { (key, value) ->
            val pageNumber = key.toInt()
            if (pageNumber < 0) {
                //Skip negative page numbers
                return@forEach
            }
            // Pages missing from orders are skipped. If a number appears twice, indexOf takes its
            // first position, so orders [4, 2, 4] gives page 4 order 0.
            val orderIndex = orders.indexOf(pageNumber)
            if (orderIndex >= 0) {
                // The DTO is changed in place, so toPageEntity sees the key's number even when the
                // DTO's own number field was empty.
                value.number = pageNumber
                value.toPageEntity(drawingId)?.let {
                    // ページの並び順は orders 内の位置
                    it.order = orderIndex
                    pages.add(it)
                }
            }
        }
    }
    return pages
}

fun List<PageEntity>.mapPageEntityListToPagesDataDto(): PagesDataDto {
    val orders = mutableListOf<Int>()
    val pageDataMap = mutableMapOf<String, PageDto>()
    this.forEach {
        val pageId = it.number
        if (!it.deleted) {
            orders.add(pageId)
        }
        pageDataMap[it.number.toString()] = it.toPageDto()
    }
    return PagesDataDto(
        orders = orders,
        data = pageDataMap
    )
}

fun PageDto.toPageEntity(drawingId: Long): PageEntity? {
    // A page with no number gives null, and a missing background type becomes NONE.
    val number = number ?: return null
    return PageEntity(
        drawingId = drawingId,
        number = number,
        width = width,
        height = height,
        backgroundColor = backgroundColor,
        backgroundType = backgroundType ?: "NONE",
        deleted = deleted,
        color = color
    )
}

fun PageEntity.toPageDto(): PageDto {
    return PageDto(
        number = number,
        width = this.width,
        height = this.height,
        backgroundColor = this.backgroundColor,
        backgroundType = this.backgroundType,
        deleted = this.deleted,
        color = this.color
    )
}
