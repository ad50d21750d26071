package com.zalrorex.liveboard.pages.adapters

import android.view.View

/**
 * Selectable item holder
 *
 * @param Item Item type
 */
abstract class SimpleSelectableViewHolder<Item>(rootView: View) : SimpleViewHolder<Item>(rootView) {
    /**
     * Left empty because SimpleSelectableAdapter binds through the two-argument overload instead.
     */
    override fun onBind(item: Item) {}

    /**
     * Bind item
     *
     * @param item Item to bind
     * @param selected Is item selected
     */
    abstract fun onBind(item: Item, selected: Boolean)
}
