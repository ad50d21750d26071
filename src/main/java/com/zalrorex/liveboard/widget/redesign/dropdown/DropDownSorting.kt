/*
 * Shows the sort options in a RecyclerView and reports the tapped option's name through
 * onItemSelected. The top-level sortTypes map pairs each row's display data with a
 * CollectionSortType. setSelectedPosition takes the rows from the map's key order and the selected
 * index from its value order, so the two orders must stay aligned. Each setList call installs a
 * new adapter, replacing the previous one along with its selection.
 */
package com.zalrorex.liveboard.widget.redesign.dropdown

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.adapter.ListItemAdapter
import com.zalrorex.liveboard.pages.dialogs.ListItemData
import com.zalrorex.liveboard.persistence.models.CollectionSortType
import com.zalrorex.liveboard.util.ColorScheme
import com.zalrorex.liveboard.util.setBackgroundByAttr

class DropDownSorting(context: Context, attrs: AttributeSet?) : DropDownBase(context, attrs) {

    var listItems: RecyclerView? = null
    var listItemAdapter: ListItemAdapter? = null

    var onItemSelected: ((name: String) -> Unit)? = null

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.drop_down_sorting_view, this)
        listItems = view.findViewById(R.id.list_items_sort)

        context.theme.obtainStyledAttributes(attrs, R.styleable.DropDownBase, 0, 0)
        setBackgroundByAttr(this, R.attr.colorBG2, R.dimen.DROP_DOWN_corner_radius)
    }

    /**
     * Builds a new adapter with savedTypeIndex preselected and forwards each selected name to
     * onItemSelected. The forwarder reads onItemSelected on every tap, so assigning it later still
     * takes effect.
     */
    fun setList(sortTypes: List<ListItemData>, savedTypeIndex: Int = 0) {
        listItemAdapter = ListItemAdapter(sortTypes, false).apply {
            selectedItemPosition = savedTypeIndex
        }
        listItems?.adapter = listItemAdapter
        listItemAdapter?.onItemSelected = { name ->
            onItemSelected?.invoke(name)
        }
    }

    /** Marks the row of the given sort type as the selected one. */
    fun setSelectedPosition(sortType: CollectionSortType) {
        // For example, ALPHABETICAL_ASC sits at value index 2, so the third row, Alphabetical, is
        // marked. A type that is not in the map gives indexOf -1.
        setList(sortTypes.keys.toList(), sortTypes.values.indexOf(sortType))
    }

    override var colorScheme: ColorScheme? = null

    override fun setItemsDefaultState() {
        // Do nothing
    }
}

val sortTypes = mapOf(
    ListItemData(
        "Last modified",
        R.drawable.ic_check
    ) to CollectionSortType.UPDATED_DATE,
    ListItemData(
        "Date created",
        R.drawable.ic_check
    ) to CollectionSortType.CREATED_DATE,
    ListItemData(
        "Alphabetical",
        R.drawable.ic_check
    ) to CollectionSortType.ALPHABETICAL_ASC
)
