/*
 * Toggles rows in and out of the selection set kept by SelectableAdapter. Clicking a row that is
 * already selected deselects it.
 */
package com.zalrorex.liveboard.util.adapter

import android.view.ViewGroup
import com.zalrorex.liveboard.util.viewholder.SelectableViewHolder

/**
 * Any number of rows are selected: selecting a row toggles it.
 */
open class MultiSelectableAdapter<Item, ViewHolder : SelectableViewHolder<Item>>(
    items: List<Item> = listOf(),
    onItemClick: ((position: Int, item: Item) -> Unit)? = null,
    isSelectable: Boolean = true,
    createViewHolder: (parent: ViewGroup) -> ViewHolder,
) : SelectableAdapter<Item, ViewHolder>(items, onItemClick, isSelectable, createViewHolder) {

    override fun setSelectedItem(position: Int) {
        if (position !in items.indices) return
        // remove returns false when the position was absent. So position 3 is added on the first
        // call and removed on the second.
        if (!selectedPositions.remove(position)) selectedPositions.add(position)
        // Only the toggled row is rebound.
        notifyItemChanged(position)
    }
}
