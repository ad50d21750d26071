/*
 * Corner bit flags; each corner constant ORs one vertical and one horizontal bit, e.g. TOP_END is
 * 0x9.
 */
package com.zalrorex.liveboard.pages.widgets.drawing

object Corner {

    const val TOP = 0x1
    const val BOTTOM = 0x2
    const val START = 0x4
    const val END = 0x8

    const val TOP_START = TOP or START
    const val BOTTOM_START = BOTTOM or START

    const val TOP_END = TOP or END
    const val BOTTOM_END = BOTTOM or END

}
