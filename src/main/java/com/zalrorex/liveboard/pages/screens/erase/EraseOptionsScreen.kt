/*
 * Builds the eraser options panel inside the board fragment's swipe-collapsible options layout: a
 * single-selection list of eraser sizes and a clear-all button. onAddView inflates and attaches
 * the panel, binds its views, creates the adapter and then selects the item matching the stored
 * eraser width, while onRemoveView drops the view references. A size click scales the base size by
 * ratio and reports it through the listener, and setting ratio re-runs the selection sync.
 */
package com.zalrorex.liveboard.pages.screens.erase

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.ItemTickSizeButtonBinding
import com.zalrorex.liveboard.pages.fragments.BoardFragment
import com.zalrorex.liveboard.pages.screens.BoardScreen
import com.zalrorex.liveboard.pages.screens.ToolSizeViewHolder
import com.zalrorex.liveboard.pages.screens.roundedLines
import com.zalrorex.liveboard.persistence.sharedPreferences.Settings
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.services.analytics.MixpanelBoardTrack
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.adapter.SingleSelectableAdapter
import com.zalrorex.liveboard.util.viewholder.SelectableViewHolder
import com.zalrorex.liveboard.widget.SwipeCollapsibleLayout
import kotlin.math.roundToInt

class EraseOptionsScreen : BoardScreen() {
    companion object {
        /**
         * Pairs each base eraser size with the roundedLines element at the same index; zip keeps
         * only as many pairs as the shorter list has.
         */
        val ERASE_SIZES_DATA = arrayListOf(20, 30, 40, 60, 70).zip(roundedLines)
    }

    private val settings: Settings = SettingsPreferencesFactory.settings

    var listener: Listener? = null

    /**
     * Each change re-selects the size item from the stored width; updateToolOptions returns early
     * while boardFragment is null.
     */
    var ratio = 1f
        set(value) {
            field = value
            updateToolOptions()
        }

    private var eraseOptionsLayout: View? = null
    private var eraseList: RecyclerView? = null
    private var clearButton: View? = null
    private var eraseAdapter: SingleSelectableAdapter<Pair<Int, Int>, SelectableViewHolder<Pair<Int, Int>>>? =
        null

    var isVisible: Boolean = false
        set(value) {
            field = value
            eraseOptionsLayout?.visibility = if (value) View.VISIBLE else View.GONE
        }

    override fun onAddView(fragment: BoardFragment) {
        val eraseOptionsRoot = fragment.requireView().findViewById<SwipeCollapsibleLayout>(R.id.optionsLayout)

        eraseOptionsLayout = LayoutInflater.from(fragment.requireActivity())
            .inflate(R.layout.screen_eraser_options, eraseOptionsRoot, false)

        // Applies an isVisible value set before the layout existed, since the setter only touches
        // a layout that is already there.
        eraseOptionsLayout?.visibility = if (!isVisible) View.GONE else View.VISIBLE

        eraseOptionsRoot.addView(eraseOptionsLayout)

        // Must run before initAdapter, which sets the adapter on eraseList, and before the
        // clearButton!! call below.
        bindViews(eraseOptionsLayout!!)

        initAdapter(fragment)

        // Runs after initAdapter so the selection has an adapter to reach.
        updateToolOptions()

        clearButton!!.setOnClickListener {
            LogUtils.log(this, "onClearClick")
            MixpanelBoardTrack.logEraseAllButtonClick()
            listener?.onClearClick()
        }
    }

    override fun onRemoveView() {
        eraseOptionsLayout = null
        clearButton = null
        eraseAdapter = null
    }

    private fun bindViews(root: View) {
        clearButton = root.findViewById(R.id.clearButton)
        eraseList = root.findViewById(R.id.eraserSizes)
    }

    private fun initAdapter(fragment: BoardFragment) {
        eraseAdapter = SingleSelectableAdapter(ERASE_SIZES_DATA, this::onItemClick,
            createViewHolder = { parent ->
                val binding: ItemTickSizeButtonBinding =
                    ItemTickSizeButtonBinding.inflate(fragment.layoutInflater, parent, false)
                ToolSizeViewHolder(binding.root)
            }
        )

        eraseList?.adapter = eraseAdapter
    }

    private fun onItemClick(position: Int, item: Pair<Int, Int>) {
        LogUtils.log(this, "onItemClick position = $position")

        // The base size is scaled to the board, for example 40 at ratio 1.5 gives 60.
        val width = (item.first * ratio).roundToInt()

        listener?.onLineSizeChanged(width)

        eraseAdapter?.setSelectedItem(position)
    }

    private fun updateToolOptions() {
        val fragment = boardFragment ?: return
        val context: Context = fragment.context ?: return

        // The stored eraser width is already scaled by ratio; map it back to a base size
        val px: Int = (settings.eraserStrokeWidth / ratio).roundToInt()
        // With ratio 1.5 and a stored width of 60, px is 40 and index 2 is selected; a width
        // matching no base size, such as 45 at ratio 1, falls back to the first entry at index 0.
        val sizeWithLine: Pair<Int, Int> = ERASE_SIZES_DATA.firstOrNull { it.first == px }
            ?: ERASE_SIZES_DATA.get(0)
        val pos = ERASE_SIZES_DATA.indexOf(sizeWithLine)
        eraseAdapter?.setSelectedItem(pos)
    }

    /**
     * Has no effect until onAddView has bound clearButton, or after onRemoveView has cleared it.
     */
    fun clearButtonVisibility(owner: Boolean) {
        clearButton?.visibility = if (owner) View.VISIBLE else View.GONE
    }

    interface Listener {
        fun onClearClick()

        /**
         * Receives the width already multiplied by ratio, not the base size from ERASE_SIZES_DATA.
         */
        fun onLineSizeChanged(size: Int)
    }
}
