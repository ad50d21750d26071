/*
 * Shows two rows of colors, outline and fill, both filled from the marker_color_group resource
 * array, and reports a tapped color with its Paint.Style to the host's Listener. Picking in one
 * row clears the other row's selection, so at most one row shows a selection at a time.
 * updateSelectedColor restores that state from the saved shape color and style index. The host
 * sets listener before taps matter, and toggles the whole bar and the fill row through
 * updateFillColorsVisibility.
 */
package com.zalrorex.liveboard.widget.redesign.toolbar

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.colors.ColorAdapter
import com.zalrorex.liveboard.colors.Type
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory

class ShapeColorsToolbar(
    context: Context,
    attrs: AttributeSet?
) : ConstraintLayout(context, attrs) {

    /**
     * Nullable because the adapters are built in init helpers; each row's callback clears the
     * other row through these fields.
     */
    private var outlineAdapter: ColorAdapter? = null

    private var fillAdapter: ColorAdapter? = null

    private val inflater = LayoutInflater.from(context)

    private val settings = SettingsPreferencesFactory.settings

    /**
     * Until the host sets this, color taps and picker requests are dropped.
     */
    var listener: Listener? = null

    /**
     * Written only by updateFillColorsVisibility, so it holds the last visibility the host asked
     * for.
     */
    var isVisibleBeforeDrag: Boolean = false

    /**
     * Both are assigned in init before the adapter helpers run, since those helpers attach
     * adapters to them.
     */
    private val outlineColors: RecyclerView
    private val fillColors: RecyclerView

    init {
        val view = inflater.inflate(R.layout.toolbar_shape_colors, this)
        clipChildren = false
        view.elevation = 3f

        outlineColors = view.findViewById(R.id.outlines)
        fillColors = view.findViewById(R.id.fills)

        initOutlineColorsAdapter()
        initFillColorsAdapter()
    }

    private fun initOutlineColorsAdapter() {
        // This local shadows the RecyclerView field, which is why the adapter is attached through
        // this.outlineColors below.
        val outlineColors = context.resources.getIntArray(R.array.marker_color_group)
        outlineAdapter = ColorAdapter(
            context,
            outlineColors,
            true,
            object : ColorAdapter.OnColorSelectListener {
                override fun showColorPicker() {
                    // The picker opens on the saved shapeColor, not on the row's own selection;
                    // the STROKE style tells the listener which row asked.
                    listener?.onOpenColorPicker(settings.shapeColor, Paint.Style.STROKE)
                }

                override fun onColorSelect(color: Int) {
                    listener?.setShapeColorAndStyle(color, Paint.Style.STROKE)
                    // Clearing the fill row keeps a single selection across both rows.
                    fillAdapter?.unselectSelected()
                }
            },
            Type.STROKE
        )
        this.outlineColors.adapter = outlineAdapter
    }

    private fun initFillColorsAdapter() {
        val fillColors = context.resources.getIntArray(R.array.marker_color_group)
        fillAdapter = ColorAdapter(
            context,
            fillColors,
            true,
            object : ColorAdapter.OnColorSelectListener {
                override fun showColorPicker() {
                    listener?.onOpenColorPicker(settings.shapeColor, Paint.Style.FILL)
                }

                override fun onColorSelect(color: Int) {
                    listener?.setShapeColorAndStyle(color, Paint.Style.FILL)
                    outlineAdapter?.unselectSelected()
                }
            }
        )
        this.fillColors.adapter = fillAdapter
    }

    fun updateSelectedColor() {
        val lastColor = settings.shapeColor
        // An index equal to STROKE's ordinal highlights the outline row; any other value, FILL or
        // FILL_AND_STROKE alike, goes to the fill row.
        if (settings.shapeStrokeStyleIndex == Paint.Style.STROKE.ordinal) {
            fillAdapter?.unselectSelected()
            outlineAdapter?.updateSelectedColor(lastColor)
        } else {
            outlineAdapter?.unselectSelected()
            fillAdapter?.updateSelectedColor(lastColor)
        }
    }

    fun updateFillColorsVisibility(isVisible: Boolean, isVisibleFillColorsBar: Boolean) {
        isVisibleBeforeDrag = isVisible
        visibility = if (isVisible) View.VISIBLE else View.GONE

        // Set apart from the toolbar's own visibility, so a hidden toolbar keeps the fill row
        // state for when it is shown again.
        fillColors.visibility = if (isVisibleFillColorsBar) View.VISIBLE else View.GONE
    }

    interface Listener {
        fun onOpenColorPicker(color: Int, style: Paint.Style)
        fun setShapeColorAndStyle(color: Int, style: Paint.Style)
    }

}
