/*
 * Shows a row of preset text fill colors and reports picks to a Listener. Construction inflates
 * the layout into this view and fills its RecyclerView with a ColorAdapter built from the
 * marker_color_group int array. Picking a swatch sends that color with Paint.Style.FILL. Asking
 * for the picker sends the color currently stored in settings. Callers keep the highlighted swatch
 * in step with settings through updateSelectedColor and control visibility through
 * updateFillColorsVisibility.
 */
package com.zalrorex.liveboard.widget.redesign.toolbar

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.compose.runtime.internal.StabilityInferred
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.colors.ColorAdapter
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory

@StabilityInferred(parameters = 0)
class TextColorsToolbar(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    private val settings = SettingsPreferencesFactory.settings

    private val fillColors: RecyclerView
    private var fillAdapter: ColorAdapter? = null
    private var outlineAdapter: ColorAdapter? = null

    /**
     * Adapter events are dropped while this is null, so it must be set before the user can pick a
     * color.
     */
    var listener: Listener? = null
    var isVisibleBeforeDrag = false

    init {
        // Inflating with a non-null root attaches the layout to this view and returns this view,
        // so the elevation and the lookup below act on the toolbar itself.
        val view = inflater.inflate(R.layout.toolbar_text_colors, this)
        this.clipChildren = false
        view.elevation = 3f
        fillColors = view.findViewById(R.id.fills)
        initFillColorsAdapter()
    }

    private fun initFillColorsAdapter() {
        val colors = context.resources.getIntArray(R.array.marker_color_group)
        fillAdapter = ColorAdapter(context, colors, true, object : ColorAdapter.OnColorSelectListener {
            override fun onColorSelect(color: Int) {
                listener?.setTextColorAndStyle(color, Paint.Style.FILL)
                outlineAdapter?.unselectSelected()
            }

            override fun showColorPicker() {
                listener?.onOpenColorPicker(settings.textColor, Paint.Style.FILL)
            }
        })
        fillColors.adapter = fillAdapter
    }

    fun updateSelectedColor() {
        val selectedColor = settings.textColor
        fillAdapter?.updateSelectedColor(selectedColor)
    }

    fun updateFillColorsVisibility(isEditVisible: Boolean, isVisibleFillColorsBar: Boolean) {
        this.isVisibleBeforeDrag = isEditVisible
        this.visibility = if (isEditVisible) VISIBLE else GONE
        fillColors.visibility = if (isVisibleFillColorsBar) VISIBLE else GONE
    }

    interface Listener {
        fun setTextColorAndStyle(color: Int, style: Paint.Style)
        fun onOpenColorPicker(color: Int, style: Paint.Style)
    }
}
