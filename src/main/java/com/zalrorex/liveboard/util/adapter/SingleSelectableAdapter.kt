/*
 * Keeps the shared selection set to at most one position. The set is cleared before each add, and
 * both the old and the new row are rebound.
 */
package com.zalrorex.liveboard.util.adapter

import android.view.ViewGroup
import com.zalrorex.liveboard.util.viewholder.SelectableViewHolder

/**
 * At most one row is selected: selecting a row deselects the one before.
 */
open class SingleSelectableAdapter<Item, ViewHolder : SelectableViewHolder<Item>>(
    items: List<Item> = listOf(),
    onItemClick: ((position: Int, item: Item) -> Unit)? = null,
    isSelectable: Boolean = true,
    createViewHolder: (parent: ViewGroup) -> ViewHolder,
) : SelectableAdapter<Item, ViewHolder>(items, onItemClick, isSelectable, createViewHolder) {

    override fun setSelectedItem(position: Int) {
        if (position !in items.indices) return
        // The old positions are copied before clearing, so the rows that lose their selection can
        // still be rebound.
        val previous = selectedPositions.toList()
        selectedPositions.clear()
        selectedPositions.add(position)
        previous.forEach { notifyItemChanged(it) }
        notifyItemChanged(position)
    }

    fun submitListAndSelectFirst(list: List<Item>) {
        // submitList clears the selection before the new items arrive.
        submitList(list)
        // On an empty list, position 0 is out of range, so nothing ends up selected.
        setSelectedItem(0)
    }
}
