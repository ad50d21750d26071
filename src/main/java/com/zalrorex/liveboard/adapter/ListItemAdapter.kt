/*
 * Shows a list of ListItemData rows in which at most one row is marked as selected, tracked by the
 * single index selectedItemPosition, where -1 means none. onBindViewHolder sets the row's marked
 * flag and calls bind, which fills in the title and icon, applies the look derived from the index
 * and attaches touch and click listeners. Releasing a touch inside a row moves the index there and
 * rebinds the previously selected row so it drops its active look. A click reports the item's name
 * through onItemSelected, and getCheckedItem reads the same index.
 */
package com.zalrorex.liveboard.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.pages.dialogs.ListItemData
import com.zalrorex.liveboard.widget.redesign.item.ListItem

class ListItemAdapter(
    private var listItems: List<ListItemData>,
    private val showUnselectIcon: Boolean,
) : RecyclerView.Adapter<ListItemAdapter.SelectableViewHolder>() {

    /**
     * Starts at 0, so the first row begins selected; any other value is shared by all holders
     * through the inner class.
     */
    var selectedItemPosition = 0

    inner class SelectableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var listItem: ListItem = itemView.findViewById(R.id.list_item)

        fun bind(item: ListItemData) {
            listItem.setTitle(item.name)
            item.icon?.let {
                listItem.setStartIcon(it)
            }

            // Runs on every bind because holders are recycled and may still carry another row's
            // look.
            setTouchState()

            listItem.setOnClickListener {
                onItemSelected?.invoke(item.name)
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        private fun setTouchState() {
            // With selectedItemPosition 2, row 2 is active with its icon shown and every other row
            // is default; the icon is hidden only when showUnselectIcon is false.
            if (selectedItemPosition == -1) {
                if (!showUnselectIcon) {
                    listItem.makeInvisibleStartIcon()
                }
                listItem.setDefaultState()
            } else if (selectedItemPosition == absoluteAdapterPosition) {
                listItem.showStartIcon()
                listItem.setActiveState()
            } else {
                if (!showUnselectIcon) {
                    listItem.makeInvisibleStartIcon()
                }
                listItem.setDefaultState()
            }

            // Returning false leaves the event unconsumed, so the click listener still runs and
            // calls onItemSelected.
            listItem.setOnTouchListener { v, event ->
                when (event.action) {
                    MotionEvent.ACTION_CANCEL -> {
                        if (!showUnselectIcon) {
                            listItem.makeInvisibleStartIcon()
                        }
                        listItem.setDefaultState()
                    }

                    MotionEvent.ACTION_DOWN -> {
                        listItem.setPressedState()
                    }

                    MotionEvent.ACTION_UP -> {
                        val left = 0
                        val right = v.width
                        val top = 0
                        val bottom = v.height

                        // Releasing inside the view's bounds selects this item
                        if (left <= event.x.toInt() && event.x.toInt() <= right && top <= event.y.toInt() && event.y.toInt() <= bottom) {
                            if (selectedItemPosition != absoluteAdapterPosition) {
                                // Runs before the index changes so the old row is refreshed; with
                                // selection 0 and a release on row 3, row 0 is notified and the
                                // index becomes 3.
                                notifyItemChanged(selectedItemPosition)
                                selectedItemPosition = absoluteAdapterPosition
                            }
                            // This row updates its own views directly instead of waiting for a
                            // rebind.
                            listItem.setActiveState()
                            listItem.showStartIcon()
                        } else {
                            if (!showUnselectIcon) {
                                listItem.makeInvisibleStartIcon()
                            }
                            listItem.setDefaultState()
                        }
                    }
                }
                false
            }
        }
    }

    var onItemSelected: ((selectedItem: String) -> Unit)? = null

    enum class ListItemBehavior {
        SINGLE_CHOICE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectableViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_layout_recycler_item, parent, false)
        return SelectableViewHolder(view)
    }

    override fun onBindViewHolder(holder: SelectableViewHolder, position: Int) {
        // Set from the adapter position before bind applies the touch-driven look.
        holder.listItem.isMarked = selectedItemPosition == position
        holder.bind(listItems[position])
    }

    override fun getItemCount(): Int = listItems.size

    fun getCheckedItem(): ListItemData? {
        // Returns null only for the -1 "no selection" value.
        return if (selectedItemPosition == -1) null else listItems[selectedItemPosition]
    }
}
