// Stand-in for Groupie (com.github.lisawray.groupie), which is not served here: the items and the
// RecyclerView adapter the LiveKit call screen lists participants with. Only the members the app
// calls; an item's layout is inflated by its id and bound through its view holder.
package com.xwray.groupie

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

open class GroupieViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
    var item: Item<*>? = null
        internal set
}

abstract class Item<VH : GroupieViewHolder> {
    @LayoutRes
    abstract fun getLayout(): Int

    abstract fun bind(viewHolder: VH, position: Int)

    abstract fun createViewHolder(itemView: View): VH

    open fun unbind(viewHolder: VH) {}

    open fun isSameAs(other: Item<*>): Boolean = this == other

    open fun hasSameContentAs(other: Item<*>): Boolean = this == other

    open fun getViewType(): Int = getLayout()
}

open class GroupieAdapter : RecyclerView.Adapter<GroupieViewHolder>() {
    private val items = ArrayList<Item<*>>()

    fun update(newItems: Collection<Item<*>>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun getItem(position: Int): Item<*> = items[position]

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].getViewType()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupieViewHolder {
        val item = items.first { it.getViewType() == viewType }
        val view = LayoutInflater.from(parent.context).inflate(item.getLayout(), parent, false)
        return item.createViewHolder(view)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: GroupieViewHolder, position: Int) {
        val item = items[position] as Item<GroupieViewHolder>
        holder.item = item
        item.bind(holder, position)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onViewRecycled(holder: GroupieViewHolder) {
        (holder.item as? Item<GroupieViewHolder>)?.unbind(holder)
        holder.item = null
    }
}
