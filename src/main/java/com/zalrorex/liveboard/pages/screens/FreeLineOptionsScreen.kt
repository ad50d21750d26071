/*
 * Builds the free-line options panel, where the user switches among the recognizable, marker and
 * highlighter tools, picks a line width and picks a colour, and passes each choice to a Listener.
 * onAddView inflates and attaches the layout, binds the views, installs the seek bar and button
 * listeners and fills the horizontal colour list. It then calls updateToolOptions, which syncs the
 * selection highlight, width range and colour with the selected tool's saved preferences. The
 * highlighter reads its own GeneralPreferences keys, and every other tool uses the marker keys.
 * onRemoveView clears the view references.
 */
package com.zalrorex.liveboard.pages.screens

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.FreeLineTool
import com.zalrorex.liveboard.actions.HighlighterTool
import com.zalrorex.liveboard.actions.MarkerTool
import com.zalrorex.liveboard.actions.RecognizableTool
import com.zalrorex.liveboard.actions.Tool
import com.zalrorex.liveboard.colors.ColorAdapter
import com.zalrorex.liveboard.colors.ColorPickerDialog
import com.zalrorex.liveboard.pages.BoardActivity
import com.zalrorex.liveboard.persistence.GeneralPreferences
import com.zalrorex.liveboard.widget.SwipeCollapsibleLayout

class FreeLineOptionsScreen : BoardScreen() {

    private var sizeSelector: SeekBar? = null
    private var markerShapeButton: View? = null
    private var markerButton: View? = null
    private var highlighterButton: View? = null

    private var sizeText: TextView? = null
    private var colorsList: RecyclerView? = null

    private var freeLineOptionsLayout: View? = null
    var listener: Listener? = null

    private var colorsAdapter: ColorAdapter? = null
    /**
     * Starts as MarkerTool and changes only through the tool buttons, which also re-run
     * updateToolOptions.
     */
    var selectedTool: FreeLineTool = MarkerTool
        private set

    /**
     * Stored before onAddView and applied there; after onRemoveView only the field changes.
     */
    var isVisible: Boolean = false
        set(value) {
            field = value
            freeLineOptionsLayout?.visibility = if (value) VISIBLE else GONE
        }

    override fun onAddView(activity: BoardActivity) {
        val optionsLayout: FrameLayout? = activity.findViewById<SwipeCollapsibleLayout>(R.id.optionsLayout)

        val view = LayoutInflater.from(activity).inflate(
            R.layout.screen_free_line_options,
            optionsLayout,
            false
        )

        freeLineOptionsLayout = view
        view.visibility = if (isVisible) VISIBLE else GONE
        optionsLayout!!.addView(view)

        bindViews(view)
        // The seek bar listener is installed before updateToolOptions sets progress, so that
        // change reaches it with fromUser false and is not reported as user input.
        initSizeSelector()
        initButtonsListener()
        initColorList(activity)
        updateToolOptions()
    }

    private fun bindViews(parent: View) {
        markerShapeButton = parent.findViewById(R.id.markerShapeButton)
        markerButton = parent.findViewById(R.id.markerButton)
        highlighterButton = parent.findViewById(R.id.highlighterButton)
        sizeText = parent.findViewById(R.id.lineWidthLabel)
        sizeSelector = parent.findViewById(R.id.sizeSelector)
        colorsList = parent.findViewById(R.id.colorsList)
    }

    private fun initButtonsListener() {
        val listener = View.OnClickListener {
            // Maps the clicked view back to its tool; only the three tool buttons are given this
            // listener.
            val lineType = when (it.id) {
                R.id.markerShapeButton -> RecognizableTool
                R.id.markerButton -> MarkerTool
                R.id.highlighterButton -> HighlighterTool
                else -> throw IllegalArgumentException("Not recognized id: ${it.id}")
            }
            selectedTool = lineType
            updateToolOptions()
            this@FreeLineOptionsScreen.listener?.onFreeLineSelected(lineType)
        }

        markerShapeButton!!.setOnClickListener(listener)
        markerButton!!.setOnClickListener(listener)
        highlighterButton!!.setOnClickListener(listener)
    }

    private fun initSizeSelector() {
        sizeSelector!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress 0 maps to the minimum width, so marker progress 5 shows and reports 7.
                val value = getToolMinWidth() + progress
                val sizeText = "$value" + seekBar.resources.getString(R.string.toolbar_measure_type)
                this@FreeLineOptionsScreen.sizeText?.text = sizeText

                if (fromUser)
                    listener?.onLineSizeChanged(value)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    private fun initColorList(context: Context) {
        colorsList!!.layoutManager = LinearLayoutManager(
            context,
            RecyclerView.HORIZONTAL,
            false
        )
        val colors = context.resources.getIntArray(R.array.marker_color_group)
        // Swatch taps go straight to the listener, while the picker entry opens ColorPickerDialog
        // seeded with the current tool's saved colour.
        colorsAdapter = ColorAdapter(context, colors, true, object : ColorAdapter.OnColorSelectListener {
            override fun onColorSelect(color: Int) {
                listener?.onColorPicked(color)
            }

            override fun showColorPicker() {
                val activity = boardActivity
                if (activity != null) {
                    val selectedColor = when {
                        selectedTool == HighlighterTool -> GeneralPreferences.HIGHLIGHTER_COLOR[activity]
                        else -> GeneralPreferences.MARKER_COLOR[activity]
                    }
                    ColorPickerDialog.newInstance(1, selectedColor)
                        .show(activity.supportFragmentManager, ColorPickerDialog::class.simpleName)
                }
            }
        })
        colorsList!!.adapter = colorsAdapter
    }

    /**
     * Has no effect until initColorList has created the adapter.
     */
    fun setColor(color: Int) {
        colorsAdapter?.setColorPickerColor(color)
    }

    /**
     * Does nothing while boardActivity is null; otherwise exactly one of the three buttons ends up
     * selected.
     */
    private fun updateToolOptions() {
        val activity = boardActivity
        if (activity != null) {
            markerShapeButton?.isSelected = selectedTool == RecognizableTool
            markerButton?.isSelected = selectedTool == MarkerTool
            highlighterButton?.isSelected = selectedTool == HighlighterTool

            if (selectedTool is HighlighterTool) {
                // The max is set before the progress so the new value is not clamped by the
                // previous tool's range. Highlighter widths run from 2 to 40, giving a max of 38,
                // so a saved width of 30 becomes progress 28, which the marker's max of 18 would
                // cut down.
                sizeSelector?.max = 20 * 2 - 2
                val size = GeneralPreferences.HIGHLIGHTER_WIDTH[activity]
                sizeSelector?.progress = size - 2
                colorsAdapter?.updateSelectedColor(GeneralPreferences.HIGHLIGHTER_COLOR[activity])
                val sizeText = sizeText!!
                val name = "$size" + sizeText.resources.getString(R.string.toolbar_measure_type)
                sizeText.text = name
            } else {
                // Marker and recognizable tools share widths from 2 to 20, giving a max of 18, so
                // a saved width of 8 gives progress 6.
                sizeSelector?.max = 10 * 2 - 2
                val size = GeneralPreferences.MARKER_WIDTH[activity]
                sizeSelector?.progress = size - 2
                colorsAdapter?.updateSelectedColor(GeneralPreferences.MARKER_COLOR[activity])
                val sizeText = sizeText!!
                val name = "$size" + sizeText.resources.getString(R.string.toolbar_measure_type)
                sizeText.text = name
            }
        }
    }

    // Both tools share the same minimum width
    private fun getToolMinWidth() = if (selectedTool == HighlighterTool) 2 else 2

    /**
     * selectedTool is not reset here, so a later onAddView shows the same tool again.
     */
    override fun onRemoveView() {
        freeLineOptionsLayout = null
        markerShapeButton = null
        markerButton = null
        highlighterButton = null
        sizeText = null
        sizeSelector = null
        colorsList = null
    }

    /**
     * Receives colour picks, widths in the same units as the label, and the newly selected tool.
     */
    interface Listener {
        fun onColorPicked(color: Int)
        fun onLineSizeChanged(size: Int)
        fun onFreeLineSelected(freeLineType: Tool)
    }

}
