/*
 * Shows a row of five shape line thicknesses and tells the host's Listener the size a user taps,
 * marking that row selected. updateVisibility shows or hides the bar and reselects the row
 * matching the saved stroke width scaled by a ratio, falling back to the first row.
 */
package com.zalrorex.liveboard.widget.redesign.toolbar

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.ItemTickSizeButtonBinding
import com.zalrorex.liveboard.pages.screens.ToolSizeViewHolder
import com.zalrorex.liveboard.pages.screens.roundedLines
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.adapter.SingleSelectableAdapter
import com.zalrorex.liveboard.util.viewholder.SelectableViewHolder
import kotlin.math.roundToInt

class ShapeThicknessToolbar(
    context: Context,
    attrs: AttributeSet?
) : ConstraintLayout(context, attrs) {

    private var sizesAdapter: SingleSelectableAdapter<Pair<Int, Int>, SelectableViewHolder<Pair<Int, Int>>>? = null

    private val inflater = LayoutInflater.from(context)

    private val settings = SettingsPreferencesFactory.settings

    var listener: Listener? = null

    var isVisibleBeforeDrag: Boolean = false

    private val thickness: RecyclerView

    init {
        val view = inflater.inflate(R.layout.toolbar_shape_thickness, this)
        clipChildren = false
        view.elevation = 3f

        thickness = view.findViewById(R.id.thickness)

        initThicknessAdapter()
    }

    private fun initThicknessAdapter() {
        // Each row is a ToolSizeViewHolder over an inflated tick size button, bound to one pair
        // from SHAPE_SIZES_DATA.
        sizesAdapter = SingleSelectableAdapter<Pair<Int, Int>, SelectableViewHolder<Pair<Int, Int>>>(
            items = SHAPE_SIZES_DATA,
            onItemClick = ::onItemClick,
            createViewHolder = { parent ->
                ToolSizeViewHolder(
                    ItemTickSizeButtonBinding.inflate(inflater, parent, false).root
                )
            },
        )
        thickness.adapter = sizesAdapter
    }

    private fun onItemClick(index: Int, item: Pair<Int, Int>) {
        // The listener gets the pair's first value, the size; the highlight moves right after.
        listener?.onLineSizeChanged(item.first)
        sizesAdapter?.setSelectedItem(index)
    }

    fun updateVisibility(isVisible: Boolean, ratio: Float) {
        isVisibleBeforeDrag = isVisible
        visibility = if (isVisible) View.VISIBLE else View.GONE

        val shapeStrokeWidth = settings.shapeStrokeWidth
        // For example, a stroke width of 12 with ratio 2 gives 6, which selects the pair at index
        // 2; a result of 7 matches nothing and selects index 0, size 2.
        val shapeThickness = (shapeStrokeWidth / ratio).roundToInt()
        val selectedShapeData = SHAPE_SIZES_DATA.find { it.first == shapeThickness } ?: SHAPE_SIZES_DATA[0]
        sizesAdapter?.setSelectedItem(SHAPE_SIZES_DATA.indexOf(selectedShapeData))
    }

    interface Listener {
        fun onLineSizeChanged(size: Int)
    }

    companion object {
        /**
         * zip stops at the shorter list, so there are as many options as roundedLines has entries,
         * at most five.
         */
        val SHAPE_SIZES_DATA = arrayListOf(2, 4, 6, 8, 10).zip(roundedLines)
    }
}
