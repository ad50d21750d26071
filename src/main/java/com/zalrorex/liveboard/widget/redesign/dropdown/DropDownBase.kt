/*
 * Base for the drop-down views: setPopUpWindow sets the minimum width and the primary colour
 * scheme, resets items through the subclass's setItemsDefaultState, and wraps the view in a
 * focusable PopupWindow sized from its own measurement.
 */
package com.zalrorex.liveboard.widget.redesign.dropdown

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.compose.runtime.internal.StabilityInferred
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.ColorGradations
import com.zalrorex.liveboard.util.ColorScheme
import com.zalrorex.liveboard.util.EnumTypes
import com.zalrorex.liveboard.util.dpToPixel
import com.zalrorex.liveboard.util.getDimenValue

@StabilityInferred(parameters = 0)
abstract class DropDownBase(context: Context, attr: AttributeSet?) : LinearLayout(context, attr) {

    open var colorScheme: ColorScheme? = null

    fun setPopUpWindow(): PopupWindow {
        minimumWidth = getDimenValue(context, R.dimen.DROP_DOWN_item_min_width)
        // The !! throws if ColorGradations has no PRIMARY entry; the assignment goes through the
        // subclass's override of colorScheme.
        colorScheme = ColorGradations(context).colors[EnumTypes.PRIMARY]!!
        setItemsDefaultState()
        // This first PopupWindow only supplies the content view, which is this view itself; items
        // are reset beforehand so that the measured size reflects their default state.
        val view = PopupWindow(this)
        val popupContentView = view.contentView
        view.contentView.measure(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val height = popupContentView.measuredHeight
        val width = measuredWidth
        val popupWindow = PopupWindow(popupContentView, width, height, true)
        popupWindow.elevation =
            dpToPixel(getDimenValue(context, R.dimen.DROP_DOWN_shadow).toFloat(), context).toFloat()
        return popupWindow
    }

    abstract fun setItemsDefaultState()

}
