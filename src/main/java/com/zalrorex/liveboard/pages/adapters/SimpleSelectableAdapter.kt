/*
 * Extends SimpleAdapter so each row is bound with a flag saying whether it is the one selected
 * position, which starts at 0.
 */
package com.zalrorex.liveboard.pages.adapters

import android.view.ViewGroup

/**
 * Adapter with selectable item support
 */
class SimpleSelectableAdapter<Item, ViewHolder : SimpleSelectableViewHolder<Item>>(
    items: List<Item>,
    itemClickListener: ((position: Int, item: Item) -> Unit)? = null,
    holderFactory: (parent: ViewGroup) -> ViewHolder
) : SimpleAdapter<Item, ViewHolder>(items, itemClickListener, holderFactory) {
    private var selectedItemPosition: Int = 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.onBind(items[position], selectedItemPosition == position)
    }

    /**
     * Set selected item
     *
     * @param position Item position
     */
    fun setSelectedItemPosition(position: Int) {
        // Out-of-range positions are ignored; otherwise the old and the new selected rows are both
        // redrawn, so moving from 0 to 3 refreshes rows 0 and 3.
        if (position in items.indices) {
            notifyItemChanged(selectedItemPosition)
            selectedItemPosition = position
            notifyItemChanged(position)
        }
    }
}
