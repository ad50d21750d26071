package com.zalrorex.liveboard.util.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Minimal RecyclerView ViewHolder contract with create and bind hooks.
 *
 * @param Item type of the data model rendered by this ViewHolder.
 */
abstract class SimpleViewHolder<Item>(rootView: View) : RecyclerView.ViewHolder(rootView) {

    /** Installs [listener] as the click listener of [itemView]; null clears it. */
    open fun onCreate(listener: View.OnClickListener?) {
        // Passing null removes the listener but still marks itemView clickable, so the row keeps
        // click feedback.
        itemView.setOnClickListener(listener)
    }

    /** Bind [item] data to the row's fields. */
    abstract fun onBind(item: Item)
}
