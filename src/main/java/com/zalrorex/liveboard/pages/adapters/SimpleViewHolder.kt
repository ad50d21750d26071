package com.zalrorex.liveboard.pages.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Abstract base view holder
 *
 * @param Item Item type
 * @param rootView Item root view
 */
abstract class SimpleViewHolder<Item>(rootView: View) : RecyclerView.ViewHolder(rootView) {
    /**
     * Bind item to view holder
     *
     * @param item Item
     */
    abstract fun onBind(item: Item)

    /**
     * Called when view holder is created
     *
     * @param clickListener Item click listener
     */
    open fun onCreate(clickListener: View.OnClickListener?) {}
}
