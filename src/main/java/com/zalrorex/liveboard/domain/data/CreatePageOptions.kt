/*
 * Page creation parameters for a board; width, height, order and backgroundColor default to -1,
 * the background type to NONE, and color to null.
 */
package com.zalrorex.liveboard.domain.data

import com.zalrorex.liveboard.drawing.PageBackgroundType

data class CreatePageOptions(
    val boardId: Long,
    val width: Int = -1,
    val height: Int = -1,
    val order: Int = -1,
    val backgroundType: PageBackgroundType = PageBackgroundType.NONE,
    val backgroundColor: Int = -1,
    val color: String? = null
)
