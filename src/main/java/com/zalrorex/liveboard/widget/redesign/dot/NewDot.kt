/*
 * A plain view whose background is an oval filled with the color resolved from the theme's
 * colorNew attribute.
 */
package com.zalrorex.liveboard.widget.redesign.dot

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.getColorFromAttribute

/**
 * The dot that marks something new, in the theme's colorNew.
 */
class NewDot @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    init {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // The color is resolved once, at creation, so a later theme change does not recolor an
            // existing dot.
            setColor(context.getColorFromAttribute(R.attr.colorNew))
        }
    }
}
