/*
 * Reports an item moved from one position to another.
 */
package com.zalrorex.liveboard.widget

interface ItemTouchHelperAdapter {
    fun onItemMove(from: Int, to: Int)
}
