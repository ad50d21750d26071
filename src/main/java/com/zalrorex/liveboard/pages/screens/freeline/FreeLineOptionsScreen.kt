/*
 * Manages the free-line options panel, where the user picks between the marker and highlighter
 * tools, a stroke size and a color. onAddView inflates the panel into the fragment's options
 * layout, finds its three lists and gives them adapters; onRemoveView drops those view and adapter
 * references again. Tool and size clicks update the list selection and report to the Listener;
 * setActiveTool and the ratio setter call updateToolOptions, which reads the stroke width and
 * color stored for the selected tool and marks the matching size and color. The size tables hold
 * unscaled values, and ratio converts between them and the stored stroke widths in both
 * directions.
 */
package com.zalrorex.liveboard.pages.screens.freeline

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.FreeLineTool
import com.zalrorex.liveboard.actions.HighlighterTool
import com.zalrorex.liveboard.actions.MarkerTool
import com.zalrorex.liveboard.actions.Tool
import com.zalrorex.liveboard.colors.ColorAdapter
import com.zalrorex.liveboard.colors.ColorPickerDialog
import com.zalrorex.liveboard.databinding.ItemIconButtonBinding
import com.zalrorex.liveboard.databinding.ItemTickSizeButtonBinding
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.pages.fragments.BoardFragment
import com.zalrorex.liveboard.pages.screens.BoardScreen
import com.zalrorex.liveboard.pages.screens.ToolSizeViewHolder
import com.zalrorex.liveboard.pages.screens.roundedLines
import com.zalrorex.liveboard.pages.screens.selectcursor.SelectToolViewHolder
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.adapter.SingleSelectableAdapter
import com.zalrorex.liveboard.util.viewholder.SelectableViewHolder
import com.zalrorex.liveboard.widget.SwipeCollapsibleLayout
import kotlin.math.roundToInt

class FreeLineOptionsScreen : BoardScreen() {

    companion object {
        /**
         * zip pairs each size with the roundedLines entry at the same index and stops at the
         * shorter list. The pencil and highlighter tables are matched by position, so one size row
         * can serve both tools.
         */
        val PENCIL_SIZE_DATA = listOf(2, 4, 6, 10, 14, 16, 20).zip(roundedLines)
        val HIGHLIGHTER_SIZE_DATA = listOf(10, 15, 20, 25, 30, 35, 40).zip(roundedLines)
        val toolsData = arrayListOf<FreeLineTool>(MarkerTool, HighlighterTool)
    }

    private val settings = SettingsPreferencesFactory.settings
    /**
     * The setter updates the panel at once if it is already inflated. Otherwise onAddView applies
     * the stored value when it inflates the panel.
     */
    var isVisible = false
        set(value) {
            field = value
            freeLineOptionsLayout?.visibility = if (field) View.VISIBLE else View.GONE
        }
    var listener: Listener? = null
    private var freeLineOptionsLayout: View? = null
    var selectedTool: FreeLineTool = MarkerTool
    private var sizeAdapter: SingleSelectableAdapter<Pair<Int, Int>, SelectableViewHolder<Pair<Int, Int>>>? =
        null
    private var toolTypeAdapter: SingleSelectableAdapter<Tool, SelectableViewHolder<Tool>>? =
        null

    private var colorsAdapter: ColorAdapter? = null

    private var sizeList: RecyclerView? = null
    private var colorsList: RecyclerView? = null
    private var tools: RecyclerView? = null
    /**
     * Multiplies table sizes into stroke widths and divides stored widths back into table sizes.
     * Setting it re-syncs the marked size through updateToolOptions.
     */
    var ratio : Float = 1f
        set(value) {
            field = value
            updateToolOptions()
        }
    /**
     * The order matters here. bindViews must run before initAdapter and initColorList, because it
     * assigns the lists they use, and initColorList dereferences colorsList with !!.
     */
    override fun onAddView(fragment: BoardFragment) {
        val optionsLayout =
            fragment.requireView().findViewById<SwipeCollapsibleLayout>(R.id.optionsLayout)
        val inflater = LayoutInflater.from(fragment.requireContext())
        freeLineOptionsLayout =
            inflater.inflate(R.layout.screen_free_line_options, optionsLayout, false).apply {
                visibility = if (isVisible) View.VISIBLE else View.GONE
            }
        optionsLayout.addView(freeLineOptionsLayout)
        bindViews(freeLineOptionsLayout!!)
        initAdapter(fragment)
        initColorList(fragment.requireContext())
    }

    /**
     * Only view and adapter references are cleared. listener, selectedTool, ratio and isVisible
     * keep their values until the next onAddView.
     */
    override fun onRemoveView() {
        freeLineOptionsLayout = null
        sizeList = null
        colorsList = null
        tools = null
        sizeAdapter = null
        toolTypeAdapter = null
        colorsAdapter = null
    }
    fun setColor(color: Int) {
        colorsAdapter?.setColorPickerColor(color)
    }
    private fun bindViews(freeLineOptionsLayout: View) {
        colorsList = freeLineOptionsLayout.findViewById(R.id.colorsList)
        tools = freeLineOptionsLayout.findViewById(R.id.freeLineTypes)
        sizeList = freeLineOptionsLayout.findViewById(R.id.sizes)
    }

    private fun initAdapter(boardFragment: BoardFragment) {
        // The size list always displays the pencil entries. For the highlighter, the same position
        // is looked up in HIGHLIGHTER_SIZE_DATA when a size is clicked.
        sizeAdapter = SingleSelectableAdapter<Pair<Int, Int>, SelectableViewHolder<Pair<Int, Int>>>(
            PENCIL_SIZE_DATA,
            ::onSizeItemClick,
            createViewHolder = {
                ToolSizeViewHolder(
                    ItemTickSizeButtonBinding.inflate(boardFragment.layoutInflater, it, false)
                        .root
                )
            }
        ).also {
            sizeList?.adapter = it
        }
        toolTypeAdapter = SingleSelectableAdapter<Tool, SelectableViewHolder<Tool>>(
            toolsData,
            ::onToolItemClick,
            createViewHolder = {
                SelectToolViewHolder(
                    ItemIconButtonBinding.inflate(boardFragment.layoutInflater, it, false).root
                )
            }
        ).also {
            tools?.adapter = it
        }
    }

    internal fun onToolItemClick(position: Int, item: Tool) {
        LogUtils.log(this, "onToolItemClick position = $position")
        // Any item other than MarkerTool is stored as HighlighterTool, while the listener still
        // receives the clicked item as given.
        selectedTool = if (item == MarkerTool) MarkerTool else HighlighterTool
        listener?.onFreeLineSelected(item)
        toolTypeAdapter?.setSelectedItem(position)
        updateToolOptions()
    }

    internal fun onSizeItemClick(
        position: Int,
        item: Pair<Int, Int>
    ) {
        LogUtils.log(this, "onSizeItemClick position = $position")
        // The clicked position selects the size for the active tool. For example, position 2 gives
        // 6 for the marker and 20 for the highlighter. With ratio 1.5, these are reported as 9 and
        // 30.
        val size = if (selectedTool == MarkerTool) item.first else HIGHLIGHTER_SIZE_DATA[position].first
        val correctSize = (size * ratio).roundToInt()
        listener?.onLineSizeChanged(correctSize)
        sizeAdapter?.setSelectedItem(position)
    }

    private fun updateToolOptions() {
        val boardFragment = boardFragment
        // Nothing is synced while the screen has no fragment or the fragment has no context.
        if (boardFragment == null || boardFragment.context == null) return
        val isHighlighterSelected = selectedTool is HighlighterTool
        if (isHighlighterSelected) {
            // This reverses onSizeItemClick. A stored width of 30 with ratio 1.5 gives 20, which
            // is index 2. A width with no exact table match marks index 0.
            val curSize = (settings.highlighterStrokeWidth / ratio).roundToInt()
            val size =
                HIGHLIGHTER_SIZE_DATA.find { it.first == curSize } ?: HIGHLIGHTER_SIZE_DATA[0]
            val sizeIndex = HIGHLIGHTER_SIZE_DATA.indexOf(size)
            sizeAdapter?.setSelectedItem(sizeIndex)
            colorsAdapter?.updateSelectedColor(
                settings.highlighterColor
            )
            return
        }
        val curSize = (settings.markerStrokeWidth / ratio).roundToInt()
        val size = PENCIL_SIZE_DATA.find { it.first == curSize } ?: PENCIL_SIZE_DATA[0]
        val sizeIndex = PENCIL_SIZE_DATA.indexOf(size)
        sizeAdapter?.setSelectedItem(sizeIndex)
        colorsAdapter?.updateSelectedColor(
            settings.markerColor
        )
    }

    private fun initColorList(context: Context) {
        val colorsLayoutManager = LinearLayoutManager(context)
        colorsLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        colorsList!!.layoutManager = colorsLayoutManager
        val markerColors = context.resources.getIntArray(R.array.marker_color_group)
        // Picking a swatch only forwards the color to the listener. Opening the picker starts it
        // from the color stored for the current tool and shows it in the board fragment container
        // via the child fragment manager.
        colorsAdapter = ColorAdapter(context, markerColors, true, object : ColorAdapter.OnColorSelectListener {
            override fun onColorSelect(color: Int) {
                listener?.onColorPicked(color)
            }

            override fun showColorPicker() {
                val boardFragment = boardFragment ?: return
                val color =
                    if (selectedTool == HighlighterTool) settings.highlighterColor else settings.markerColor
                val dialog = ColorPickerDialog.newInstance(1, color)
                boardFragment.navigate(
                    R.id.board_fragment_container, dialog, boardFragment.childFragmentManager, true
                )
            }
        })
        colorsList!!.adapter = colorsAdapter
    }

    fun setActiveTool(tool: FreeLineTool) {
        // The index is taken from the adapter's own items. 0 is used only when the adapter is
        // absent, that is, before onAddView or after onRemoveView.
        val curSizeIndex = toolTypeAdapter?.items?.indexOf(tool) ?: 0
        selectedTool = tool
        toolTypeAdapter?.setSelectedItem(curSizeIndex)
        updateToolOptions()
    }

    /**
     * onLineSizeChanged receives sizes already multiplied by ratio and rounded, not raw table
     * values.
     */
    interface Listener {
        fun onColorPicked(color: Int)
        fun onFreeLineSelected(freeLineType: Tool)
        fun onLineSizeChanged(size: Int)
    }
}
