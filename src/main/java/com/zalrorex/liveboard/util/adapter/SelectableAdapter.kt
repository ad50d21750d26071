package com.zalrorex.liveboard.util.adapter

import android.view.ViewGroup
import com.zalrorex.liveboard.util.viewholder.SelectableViewHolder

/**
 * An adapter whose rows can be selected. With isSelectable, a click on a row selects it before
 * onItemClick runs; without it, only setSelectedItem changes the selection.
 */
abstract class SelectableAdapter<Item, ViewHolder : SelectableViewHolder<Item>>(
    items: List<Item>,
    onItemClick: ((position: Int, item: Item) -> Unit)?,
    private val isSelectable: Boolean,
    createViewHolder: (parent: ViewGroup) -> ViewHolder,
) : SimpleAdapter<Item, ViewHolder>(items, onItemClick, createViewHolder) {

    protected val selectedPositions = sortedSetOf<Int>()

    val selectedItems: List<Item>
        get() = selectedPositions.filter { it in items.indices }.map { items[it] }

    /**
     * Positions outside the list are ignored.
     */
    abstract fun setSelectedItem(position: Int)

    fun setSelectedItem(item: Item) = setSelectedItem(items.indexOf(item))

    fun resetSelectedItems() {
        val positions = selectedPositions.toList()
        selectedPositions.clear()
        positions.forEach { notifyItemChanged(it) }
    }

    /**
     * A new list starts with nothing selected.
     */
    override fun submitList(list: List<Item>) {
        selectedPositions.clear()
        super.submitList(list)
    }

    override fun onClick(position: Int, item: Item) {
        if (isSelectable) setSelectedItem(position)
        super.onClick(position, item)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.onBind(items[position], position in selectedPositions)
    }
}

/**
 * True when both lists hold the same elements, whatever their order.
 */
fun <T> List<T>.areListsEqual(other: List<T>): Boolean =
    size == other.size && toSet() == other.toSet()
