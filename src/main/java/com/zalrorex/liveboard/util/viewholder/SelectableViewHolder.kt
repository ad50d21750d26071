package com.zalrorex.liveboard.util.viewholder

import android.view.View

/**
 * ViewHolder subtype that exposes a selection-state-aware bind contract.
 *
 * Use when the host adapter needs to render an item differently depending on whether
 * it is currently selected.
 *
 * @param Item type of the data model rendered by this ViewHolder.
 */
abstract class SelectableViewHolder<Item>(rootView: View) :
    SimpleViewHolder<Item>(rootView) {

    /** Renders [item] given whether it is currently selected. */
    abstract fun onBind(item: Item, isSelected: Boolean): Any

    /**
     * Kept non-abstract so subclasses only implement the two-arg variant; a caller using this
     * overload leaves the row's earlier content in place.
     */
    override fun onBind(item: Item) {
        // Binding goes through the two-arg variant; nothing to do here.
    }
}
