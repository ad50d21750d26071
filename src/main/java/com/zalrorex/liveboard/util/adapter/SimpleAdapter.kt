package com.zalrorex.liveboard.util.adapter

import android.annotation.SuppressLint
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.util.viewholder.SimpleViewHolder

/**
 * RecyclerView adapter over a list that submitList replaces at once, so the new items can be read
 * and selected right after the call.
 *
 * @property createViewHolder makes the row's holder for the parent
 */
open class SimpleAdapter<Item, ViewHolder : SimpleViewHolder<Item>>(
    items: List<Item> = listOf(),
    private val onItemClick: ((position: Int, item: Item) -> Unit)? = null,
    private val createViewHolder: (parent: ViewGroup) -> ViewHolder,
) : RecyclerView.Adapter<ViewHolder>() {

    var items: List<Item> = items.toList()
        protected set

    @SuppressLint("NotifyDataSetChanged")
    open fun submitList(list: List<Item>) {
        items = list.toList()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = createViewHolder(parent)
        holder.onCreate {
            // The position is read at click time, since a holder is rebound to many positions.
            val position = holder.bindingAdapterPosition
            if (position in items.indices) onClick(position, items[position])
        }
        return holder
    }

    protected open fun onClick(position: Int, item: Item) {
        onItemClick?.invoke(position, item)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.onBind(items[position])
    }

    override fun getItemCount(): Int = items.size
}
