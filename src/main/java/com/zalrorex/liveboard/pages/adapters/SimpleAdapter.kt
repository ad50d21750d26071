/*
 * Turns a list of items into RecyclerView rows: holderFactory builds each holder, and each
 * position's item is passed to that holder's onBind. An optional click listener is attached to
 * each holder once, when the holder is created.
 */
package com.zalrorex.liveboard.pages.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Simple recycler view adapter
 *
 * @property holderFactory Function that returns [SimpleViewHolder] implementation
 */
open class SimpleAdapter<Item, ViewHolder : SimpleViewHolder<Item>>(
    items: List<Item>,
    private val itemClickListener: ((position: Int, item: Item) -> Unit)? = null,
    private val holderFactory: (parent: ViewGroup) -> ViewHolder,
) : RecyclerView.Adapter<ViewHolder>() {
    /**
     * Assigning a new list refreshes every row rather than only the rows that changed.
     */
    var items: List<Item> = items
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = holderFactory(parent)
        if (itemClickListener != null) {
            holder.onCreate { _ ->
                val position = holder.absoluteAdapterPosition
                // The position is read when the click happens; a negative value means the holder
                // no longer maps to an item, so the click is ignored.
                if (position >= 0) {
                    itemClickListener.invoke(position, items[position])
                }
            }
        } else {
            holder.onCreate(null)
        }

        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.onBind(items[position])
    }

    override fun getItemCount(): Int = items.size
}
