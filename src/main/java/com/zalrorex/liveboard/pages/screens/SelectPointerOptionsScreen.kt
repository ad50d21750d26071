/*
 * Adds a panel to the board fragment's options layout that shows the select and pointer tools in a
 * two-column grid and tracks which one is selected. Tapping a cell reports the tool to the
 * listener, then highlights that cell through the single-selection adapter. onAddView inflates the
 * panel, finds the grid and attaches the adapter, so updateSelectedItem has no effect before it
 * runs. isVisible can be set earlier and is applied at inflation.
 */
package com.zalrorex.liveboard.pages.screens

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.PointerTool
import com.zalrorex.liveboard.actions.SelectTool
import com.zalrorex.liveboard.actions.Tool
import com.zalrorex.liveboard.databinding.ItemIconButtonBinding
import com.zalrorex.liveboard.pages.fragments.BoardFragment
import com.zalrorex.liveboard.pages.screens.selectcursor.SelectToolViewHolder
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.adapter.SingleSelectableAdapter
import com.zalrorex.liveboard.util.viewholder.SelectableViewHolder
import com.zalrorex.liveboard.widget.SwipeCollapsibleLayout

class SelectPointerOptionsScreen : BoardScreen() {

    companion object {
        val pointersData: ArrayList<Tool> = arrayListOf(
            SelectTool,
            PointerTool
        )
    }

    interface Listener {
        fun onSelectToolSelected(type: Tool)
    }

    private var adapter: SingleSelectableAdapter<Tool, SelectableViewHolder<Tool>>? = null
    private var selectPointerLayout: View? = null
    private var pointers: RecyclerView? = null

    var listener: Listener? = null

    /**
     * The flag is kept even while no panel exists, and onAddView applies it to the freshly
     * inflated layout.
     */
    var isVisible = false
        set(value) {
            field = value
            selectPointerLayout?.isVisible = field
        }

    override fun onAddView(fragment: BoardFragment) {
        val container = fragment.requireView().findViewById<SwipeCollapsibleLayout>(R.id.optionsLayout)
        selectPointerLayout = LayoutInflater.from(fragment.requireActivity())
            .inflate(R.layout.screen_shape_options, container, false)
            .also { it.isVisible = isVisible }

        container.addView(selectPointerLayout)
        // bindViews must run before initAdapter, which attaches the adapter through the pointers
        // reference and would skip it while that is still null.
        bindViews(selectPointerLayout!!)
        initAdapter(fragment)
    }

    private fun bindViews(parent: View) {
        pointers = parent.findViewById(R.id.shapesLayout)
        pointers?.layoutManager = GridLayoutManager(parent.context, 2)
    }

    private fun initAdapter(fragment: BoardFragment) {
        adapter = SingleSelectableAdapter(
            items = pointersData,
            onItemClick = this::onItemClick,
            createViewHolder = { parent: ViewGroup ->
                SelectToolViewHolder(ItemIconButtonBinding.inflate(fragment.layoutInflater, parent, false).root)
            }
        )

        pointers?.adapter = adapter
    }

    private fun onItemClick(position: Int, item: Tool) {
        LogUtils.log(this, "onItemClick position = $position")
        listener?.onSelectToolSelected(item)
        adapter?.setSelectedItem(position)
    }

    fun updateSelectedItem(activeTool: Tool) {
        // A tool absent from the list makes indexOf return -1, and that value is passed on; 0 is
        // used only while no adapter exists yet. PointerTool gives position 1.
        val position = adapter?.items?.indexOf(activeTool) ?: 0
        adapter?.setSelectedItem(position)
    }

    /**
     * Only the view references are dropped here; the adapter and the listener stay set.
     */
    override fun onRemoveView() {
        selectPointerLayout = null
        pointers = null
    }
}
