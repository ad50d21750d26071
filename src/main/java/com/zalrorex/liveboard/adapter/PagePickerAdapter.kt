/*
 * Backs a reorderable RecyclerView list of board pages. It tracks which position holds the
 * selected page and forwards select, copy and delete taps to a Listener by page number. The owner
 * loads the list with setPages, then keeps it current through addPage, removePage, updatePage and
 * selectPage. These look pages up by number and shift selectedPagePosition so it stays on the same
 * page. Drag moves arrive through onItemMove, each row reads its thumbnail from FileManager using
 * the current boardId, and viewOnly sets drag locking on each row's swipe layout.
 */
package com.zalrorex.liveboard.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.databinding.ItemPagePickerBinding
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.widget.ItemTouchHelperAdapter
import java.util.Collections

class PagePickerAdapter(
    private val context: Context,
    private var boardId: Long,
    private var viewOnly: Boolean
) : RecyclerView.Adapter<PagePickerAdapter.PageViewHolder>(), ItemTouchHelperAdapter {

    private val inflater = LayoutInflater.from(context)

    var listener: Listener? = null
    /**
     * Public to read and private to write; setPages stores the passed list itself, so later
     * changes the caller makes to that list show up here without a notify.
     */
    var items: MutableList<PagePickerItem> = ArrayList()
        private set
    /**
     * Index into items of the highlighted page, or -1 for none; getActivePageItem treats any value
     * outside 0 until items.size as no selection.
     */
    var selectedPagePosition: Int = -1
        private set

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val binding = ItemPagePickerBinding.inflate(inflater, parent, false)
        return PageViewHolder(binding)
    }

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        // Swaps the two entries rather than shifting the range between them, so the selection fix
        // below only has to check these two positions.
        Collections.swap(items, fromPosition, toPosition)
        // Update selected item
        if (selectedPagePosition == fromPosition) {
            // Example: moving from 2 to 3 while 2 is selected makes 3 the selected position; if 3
            // was selected instead, it becomes 2.
            selectedPagePosition = toPosition
        } else if (selectedPagePosition == toPosition) {
            selectedPagePosition = fromPosition
        }
        // Notify items moved
        notifyItemMoved(fromPosition, toPosition)
        // Both rows are rebound as well as moved, so their shown numbers (taken from the adapter
        // position) and their selected highlight are refreshed.
        notifyItemChanged(fromPosition)
        notifyItemChanged(toPosition)
    }

    /**
     * Replaces the whole data set at once; the given selected position is not checked against
     * items.size here.
     */
    fun setPages(boardId: Long, items: MutableList<PagePickerItem>, selectedPagePosition: Int) {
        this.boardId = boardId
        this.items = items
        this.selectedPagePosition = selectedPagePosition
        notifyDataSetChanged()
    }

    fun setViewOnly(recyclerView: RecyclerView?, viewOnly: Boolean) {
        // Returns early when the flag is unchanged, so repeated calls skip the walk over the
        // children.
        if (this.viewOnly == viewOnly) return
        this.viewOnly = viewOnly

        if (recyclerView != null) {
            // Only rows attached to the RecyclerView are updated here; rows bound later pick up
            // the new flag because bind calls updateViewOnly.
            for (index in 0 until recyclerView.childCount) {
                val view = recyclerView.getChildAt(index)
                val holder = recyclerView.getChildViewHolder(view)
                if (holder is PageViewHolder) {
                    holder.updateViewOnly()
                }
            }
        }
    }

    fun getActivePageItem(): PagePickerItem? {
        val size = items.size
        return if ((selectedPagePosition >= 0) && (selectedPagePosition < size)) {
            items[selectedPagePosition]
        } else {
            null
        }
    }

    fun addPage(position: Int, pageItem: PagePickerItem) {
        // Positions up to items.size are accepted, and equal to size appends; any larger position
        // is ignored with no change.
        if (position > items.size) {
            return
        }
        items.add(position, pageItem)
        notifyItemInserted(position)
        // Update selected page index
        if (selectedPagePosition >= position) {
            selectedPagePosition++
        }
        // Notify remaining items changed
        if ((itemCount - position - 1) > 0) {
            notifyItemRangeChanged(position + 1, itemCount - position - 1)
        } else if (itemCount == 2) {
            notifyItemChanged(0)
        }
        // A full refresh follows the targeted notifications, so every row is rebound regardless of
        // the ranges above.
        notifyDataSetChanged()
    }

    /**
     * Rebinds every row with a matching page number, which reads its thumbnail from disk again.
     */
    fun updatePage(number: Int) {
        // Iterate pages to find the ones to update
        for ((index, item) in items.withIndex()) {
            if (item.number == number) {
                notifyItemChanged(index)
            }
        }
    }

    /**
     * Removes only the first page with this number; if none matches, items is unchanged but the
     * full refresh at the end still runs.
     */
    fun removePage(number: Int) {
        // Iterate pages to find the one to remove
        for ((index, item) in items.withIndex()) {
            if (item.number == number) {
                items.removeAt(index)
                notifyItemRemoved(index)
                // Update selected page index
                if (selectedPagePosition >= index) {
                    selectedPagePosition--
                }
                // Rebinds rows from index onward so their numbers shift down: removing index 1 of
                // five leaves itemCount 4 and rebinds positions 1 to 3.
                if ((itemCount - index) > 0) {
                    notifyItemRangeChanged(index, itemCount - index)
                } else if (itemCount == 1) {
                    notifyItemChanged(0)
                } else {
                    notifyItemChanged(selectedPagePosition)
                }
                break
            }
        }
        notifyDataSetChanged()
    }

    /**
     * The old and new selected rows are both rebound so updateSelectedState clears one highlight
     * and sets the other; nothing happens if the page is already selected or not found.
     */
    fun selectPage(number: Int) {
        // Iterate pages to find the one to select
        for ((index, item) in items.withIndex()) {
            if (item.number == number) {
                if (selectedPagePosition != index) {
                    notifyItemChanged(selectedPagePosition)
                    selectedPagePosition = index
                    notifyItemChanged(selectedPagePosition)
                }
                break
            }
        }
    }

    interface Listener {
        fun onSelectPage(number: Int)
        fun onCopyPage(number: Int)
        fun onDeletePage(number: Int)
    }

    /**
     * Declared inner so it can read the adapter's items, listener, viewOnly, boardId and
     * selectedPagePosition.
     */
    inner class PageViewHolder(private val binding: ItemPagePickerBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Listeners are set once per holder and read absoluteAdapterPosition at click time, so
         * they follow whatever page the holder is bound to now.
         */
        init {
            binding.initListeners()
        }

        fun bind(pageItem: PagePickerItem) {
            val binding = this.binding
            // Drag lock is set again on every bind, since a recycled holder may carry the other
            // viewOnly value.
            updateViewOnly()
            // Update UI
            updateThumbnail(binding, pageItem)
            updatePageNumber(binding)
            updateDeleteButtonVisibility(binding)
            // Closes without animation so a recycled row does not show a menu left open by the
            // page it held before.
            closeSwipeRevealLayout(binding)
            updateSelectedState(binding)
        }

        fun updateViewOnly() {
            binding.swipeRevealLayout.dragLock(viewOnly)
        }

        private fun updateThumbnail(binding: ItemPagePickerBinding, item: PagePickerItem) {
            val file = FileManager.getInstance(context).getPageThumbnail(boardId, item.number)
            // When the file cannot be decoded, BitmapFactory returns null and the image is
            // cleared.
            val bitmap = BitmapFactory.decodeFile(file.absolutePath)
            binding.thumbnail.setImageBitmap(bitmap)
        }

        private fun updatePageNumber(binding: ItemPagePickerBinding) {
            val bindingAdapterPosition = absoluteAdapterPosition
            // Shows the one-based position, not item.number, so labels follow list order: the row
            // at position 0 reads 1.
            binding.pageNumber.text = (bindingAdapterPosition + 1).toString()
        }

        private fun closeSwipeRevealLayout(binding: ItemPagePickerBinding) {
            binding.swipeRevealLayout.close(false)
        }

        private fun updateSelectedState(binding: ItemPagePickerBinding) {
            val isSelected = (absoluteAdapterPosition == selectedPagePosition)
            binding.foregroundLayout.setSelected(isSelected)
        }

        private fun updateDeleteButtonVisibility(binding: ItemPagePickerBinding) {
            // With one page left the button is disabled, not hidden; the click handler refuses
            // that case as well.
            val visible = (itemCount > 1)
            binding.deleteButton.isEnabled = visible
        }

        fun ItemPagePickerBinding.initListeners() {
            foregroundLayout.setOnClickListener {
                // Check position
                if ((absoluteAdapterPosition == RecyclerView.NO_POSITION) ||
                    (absoluteAdapterPosition == selectedPagePosition)
                ) {
                    return@setOnClickListener
                }
                // Close menu
                if (swipeRevealLayout.isRevealed()) {
                    swipeRevealLayout.close(true)
                    return@setOnClickListener
                }
                // Send event
                listener?.onSelectPage(items[absoluteAdapterPosition].number)
            }

            copyButton.setOnClickListener {
                // Check position
                if (absoluteAdapterPosition == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                // Send event
                listener?.onCopyPage(items[absoluteAdapterPosition].number)
            }

            deleteButton.setOnClickListener {
                if (absoluteAdapterPosition == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                // A second guard for the last page: it is logged as an exception and not sent to
                // the listener.
                if (itemCount == 1) {
                    LogUtils.logException(IllegalStateException("Deleting last page not allowed"))
                    return@setOnClickListener
                }
                listener?.onDeletePage(items[absoluteAdapterPosition].number)
            }
        }
    }

    /**
     * Every lookup in the adapter uses the page number; positions change with moves, while the
     * number stays with its item.
     */
    class PagePickerItem(val number: Int)
}
