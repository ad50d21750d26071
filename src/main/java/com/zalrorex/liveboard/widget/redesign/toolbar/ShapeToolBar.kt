/*
 * Builds the shape toolbar of color, thickness, copy and delete buttons from toolbar_shape, with
 * host callbacks for each and a copy button that can be hidden. On construction the color button
 * icon is drawn from the saved shape color and stroke style. changeColorButtonUi both saves the
 * style index to settings and redraws that icon, so the host calls it whenever the shape's color
 * or style changes.
 */
package com.zalrorex.liveboard.widget.redesign.toolbar

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.dpToFloatPixel
import com.zalrorex.liveboard.widget.redesign.avatar.generateCircleDrawable
import com.zalrorex.liveboard.widget.redesign.button.IconButton

class ShapeToolBar(
    context: Context,
    attrs: AttributeSet?
) : ConstraintLayout(context, attrs) {

    val settings = SettingsPreferencesFactory.settings

    private val inflater = LayoutInflater.from(context)

    private var colorButton: IconButton? = null

    private var thicknessButton: IconButton? = null

    private var copy: IconButton? = null

    private var delete: IconButton? = null

    init {
        val view = inflater.inflate(R.layout.toolbar_shape, this)
        clipChildren = false
        view.elevation = 3f
        colorButton = view.findViewById(R.id.color_change_button)
        thicknessButton = view.findViewById(R.id.thickness_button)
        copy = view.findViewById(R.id.copy)
        delete = view.findViewById(R.id.delete)

        setColorDefaultStyles()
    }

    private fun setColorDefaultStyles() {
        // Any saved index other than STROKE's is treated as FILL, and changeColorButtonUi then
        // writes that FILL index back to settings.
        val initStyle = if (settings.shapeStrokeStyleIndex == Paint.Style.STROKE.ordinal) {
            Paint.Style.STROKE
        } else {
            Paint.Style.FILL
        }
        changeColorButtonUi(settings.shapeColor, initStyle)
    }

    fun onColorClick(onClicked: (() -> Unit)?) {
        colorButton?.setOnClickListener { onClicked?.invoke() }
    }

    fun onThicknessClick(onClicked: (() -> Unit)?) {
        thicknessButton?.setOnClickListener { onClicked?.invoke() }
    }

    fun onCopyClick(onClicked: (() -> Unit)?) {
        copy?.setOnClickListener { onClicked?.invoke() }
    }

    fun onDeleteClick(onClicked: (() -> Unit)?) {
        delete?.setOnClickListener { onClicked?.invoke() }
    }

    fun changeColorButtonUi(color: Int, style: Paint.Style) {
        // Saving the style here is what later makes setColorDefaultStyles and the colors toolbar
        // pick the matching row.
        settings.shapeStrokeStyleIndex = style.ordinal
        // FILL draws a solid circle of the color with no stroke; any other style, for example
        // STROKE with red, draws a white circle ringed in red.
        val circleColor = if (style == Paint.Style.FILL) {
            color
        } else {
            Color.WHITE
        }
        val strokeWidth = if (style == Paint.Style.FILL) {
            0f
        } else {
            // Two, passed through dpToFloatPixel with this view's context.
            2f.dpToFloatPixel(context)
        }
        val drawable = generateCircleDrawable(
            width = 20f,
            circleColor = circleColor,
            strokeColor = color,
            strokeWidth = strokeWidth,
        )
        colorButton?.setIconImage(drawable)
    }

    fun updateCopyButtonVisibility(isVisible: Boolean) {
        // Returns quietly when the layout had no copy button, so the !! below only runs on a found
        // view.
        copy ?: return
        copy!!.visibility =  if (isVisible) View.VISIBLE else View.GONE
    }

}
