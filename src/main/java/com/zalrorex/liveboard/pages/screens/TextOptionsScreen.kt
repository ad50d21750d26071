/*
 * Builds the text-tool options panel inside the activity's collapsible options layout and reports
 * the user's choices of font style, size and color to a Listener. onAddView inflates the panel,
 * binds its views, wires the color list, seek bar and style buttons, then fills them from
 * GeneralPreferences. onRemoveView drops the view references. Setting selectedTool refills the
 * widgets from the stored preferences, and isVisible shows or hides the panel.
 */
package com.zalrorex.liveboard.pages.screens

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.TextTool
import com.zalrorex.liveboard.colors.ColorAdapter
import com.zalrorex.liveboard.colors.ColorPickerDialog
import com.zalrorex.liveboard.pages.BoardActivity
import com.zalrorex.liveboard.persistence.GeneralPreferences
import com.zalrorex.liveboard.widget.SwipeCollapsibleLayout

class TextOptionsScreen : BoardScreen() {

    private var textOptionsLayout: View? = null
    private var boldTypeButton: View? = null
    private var italicTypeButton: View? = null
    private var underlineTypeButton: View? = null
    private var sizeText: TextView? = null
    private var sizeSelector: SeekBar? = null
    private var colorsList: RecyclerView? = null
    private var colorsAdapter: ColorAdapter? = null

    var listener: Listener? = null

    /**
     * The field is kept even when no layout exists yet, so onAddView can apply the stored
     * visibility once the panel is inflated.
     */
    var isVisible: Boolean = false
        set(value) {
            field = value
            textOptionsLayout?.isVisible = value
        }

    /**
     * The widgets are refilled from the stored text preferences, not from the tool's own fields;
     * each update quietly skips views that are not bound.
     */
    var selectedTool: TextTool = TextTool()
        set(value) {
            field = value

            updateSelectedStyle()
            updateStrokeSize()
            updateSelectedColor()
        }

    /**
     * The order matters: initColorList, initSizeSelector and initButtonsListener dereference the
     * views with !!, so bindViews must run first.
     */
    override fun onAddView(activity: BoardActivity) {
        val optionsLayout = activity.findViewById<SwipeCollapsibleLayout>(R.id.optionsLayout)
        // The panel is inflated with attachToRoot false so the parent supplies its layout params,
        // then it is added explicitly below.
        val textOptionsLayout = LayoutInflater.from(activity)
            .inflate(R.layout.screen_text_options, optionsLayout, false)
        this.textOptionsLayout = textOptionsLayout
        textOptionsLayout.isVisible = isVisible
        optionsLayout.addView(textOptionsLayout)

        bindViews(textOptionsLayout)
        initColorList(activity)
        initSizeSelector()
        initButtonsListener()

        updateSelectedStyle()
        updateStrokeSize()
    }

    /**
     * Only view references are cleared; listener, selectedTool and isVisible survive so a later
     * onAddView can rebuild the same state.
     */
    override fun onRemoveView() {
        textOptionsLayout = null
        boldTypeButton = null
        italicTypeButton = null
        underlineTypeButton = null
        sizeText = null
        sizeSelector = null
        colorsList = null
    }

    fun setLineSize(size: Int) {
        // Without an attached activity there are no resources for the unit suffix, so the call
        // does nothing.
        val activity = boardActivity ?: return

        sizeText?.text = size.toString() + activity.resources
            .getString(R.string.toolbar_measure_type)
        // Seek bar progress 0 corresponds to size 2
        sizeSelector?.progress = size - 2
    }

    fun setColor(color: Int) {
        colorsAdapter?.setColorPickerColor(color)
    }

    private fun bindViews(parent: View) {
        boldTypeButton = parent.findViewById(R.id.boldTypeButton)
        italicTypeButton = parent.findViewById(R.id.italicTypeButton)
        underlineTypeButton = parent.findViewById(R.id.underlineTypeButton)
        sizeText = parent.findViewById(R.id.lineWidthLabel)
        sizeSelector = parent.findViewById(R.id.sizeSelector)
        colorsList = parent.findViewById(R.id.colorsList)
    }

    private fun initColorList(context: Context) {
        val colorsLayoutManager = LinearLayoutManager(context)
        colorsLayoutManager.orientation = RecyclerView.HORIZONTAL
        colorsList!!.layoutManager = colorsLayoutManager

        val colorSelectListener = object : ColorAdapter.OnColorSelectListener {
            override fun onColorSelect(color: Int) {
                listener?.onColorPicked(color)
            }

            // Opens the picker dialog seeded with the stored text color, tagged with the dialog
            // class's simple name.
            override fun showColorPicker() {
                val activity = boardActivity ?: return
                val color = GeneralPreferences.TEXT_COLOR.get(activity)
                ColorPickerDialog
                    .newInstance(3, color)
                    .show(activity.supportFragmentManager, ColorPickerDialog::class.simpleName)
            }
        }
        val colorGroup = context.resources.getIntArray(R.array.marker_color_group)
        colorsAdapter = ColorAdapter(context, colorGroup, true, colorSelectListener)
        colorsAdapter!!.updateSelectedColor(GeneralPreferences.TEXT_COLOR.get(context))
        colorsList!!.adapter = colorsAdapter
    }

    private fun initSizeSelector() {
        // With progress 0 to 76 and an offset of 2, the selectable sizes run from 2 to 78.
        sizeSelector!!.max = 76

        val seekBarListener = object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Programmatic updates from setLineSize and updateStrokeSize would otherwise be
                // reported as user changes.
                if (!fromUser) return

                // Seek bar progress 0 corresponds to size 2
                val size = progress + 2
                sizeText?.text = size.toString() + seekBar.resources
                    .getString(R.string.toolbar_measure_type)
                listener?.onLineSizeChanged(size)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        }
        sizeSelector!!.setOnSeekBarChangeListener(seekBarListener)
    }

    private fun initButtonsListener() {
        // Font style bits: 2 = bold, 1 = italic, 4 = underline
        val clickListener = View.OnClickListener {
            it.isSelected = !it.isSelected
            var fontStyle = 0

            if (boldTypeButton?.isSelected == true)
                fontStyle = fontStyle or 2

            if (italicTypeButton?.isSelected == true)
                fontStyle = fontStyle or 1

            if (underlineTypeButton?.isSelected == true)
                fontStyle = fontStyle or 4

            listener?.onTextFontStyleSelected(fontStyle)
        }

        boldTypeButton!!.setOnClickListener(clickListener)
        italicTypeButton!!.setOnClickListener(clickListener)
        underlineTypeButton!!.setOnClickListener(clickListener)
    }

    /**
     * Decodes the same mask as the click handler; a stored 3 selects bold and italic and leaves
     * underline off.
     */
    private fun updateSelectedStyle() {
        val activity = boardActivity ?: return
        val fontStyle = GeneralPreferences.TEXT_FONT.get(activity)
        boldTypeButton?.isSelected = (fontStyle and 2) != 0
        italicTypeButton?.isSelected = (fontStyle and 1) != 0
        underlineTypeButton?.isSelected = (fontStyle and 4) != 0
    }

    private fun updateStrokeSize() {
        val sizeSelector = sizeSelector ?: return

        val w = GeneralPreferences.TEXT_SIZE.get(sizeSelector.context)
        sizeText?.text = w.toString() + sizeSelector.resources
            .getString(R.string.toolbar_measure_type)
        // The inverse of the seek bar mapping: a stored size of 20 sets progress 18.
        sizeSelector.progress = w - 2
    }

    private fun updateSelectedColor() {
        val activity = boardActivity ?: return
        val colorId = GeneralPreferences.TEXT_COLOR.get(activity)
        colorsAdapter?.updateSelectedColor(colorId)
    }

    /**
     * Implemented by the owner of this screen, which receives the size in the displayed units and
     * the font style as the bit mask built above.
     */
    interface Listener {

        fun onTextToolSelected(textTool: TextTool)

        fun onLineSizeChanged(size: Int)

        fun onColorPicked(color: Int)

        fun onTextFontStyleSelected(fontStyle: Int)
    }
}
