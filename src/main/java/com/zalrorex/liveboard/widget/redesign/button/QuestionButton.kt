/*
 * Styles a MaterialButton with a fixed look. Init zeroes the insets and minimum sizes, sets a
 * thick stroke and a transparent ripple, then reads an icon and a colour scheme from the
 * QuestionButton styleable and paints one default state. There is no pressed or disabled handling,
 * so the colours set here stay.
 */
package com.zalrorex.liveboard.widget.redesign.button

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.ColorScheme
import com.zalrorex.liveboard.util.getColorFromAttribute
import com.zalrorex.liveboard.util.getCurrentColorScheme
import com.zalrorex.liveboard.util.getDimenValue

class QuestionButton(context: Context, attrs: AttributeSet) : MaterialButton(context, attrs) {

    private var colorScheme: ColorScheme = ColorScheme()

    init {
        insetBottom = 0
        insetTop = 0
        minWidth = 0
        minimumWidth = 0
        minHeight = 0
        minimumHeight = 0
        includeFontPadding = false
        stateListAnimator = null
        strokeWidth = context.getDimenValue(R.dimen.thick_stroke_width)
        iconGravity = ICON_GRAVITY_TEXT_START
        rippleColor =
            ColorStateList.valueOf(context.getColorFromAttribute(R.attr.colorTransparent))

        val typedArray = context.theme.obtainStyledAttributes(
            attrs, R.styleable.QuestionButton,
            0, 0
        )
        // colorScheme must be read before setDefaultState, which paints from it. The finally block
        // recycles the TypedArray even if a read throws.
        try {
            icon = typedArray.getDrawable(1)
            colorScheme = typedArray.getCurrentColorScheme(
                context, 0
            )
            setDefaultState()
        } finally {
            typedArray.recycle()
            invalidate()
        }
    }

    /**
     * Fill and stroke share color10, so the stroke blends into the fill; text and icon share
     * colorDarken.
     */
    private fun setDefaultState() {
        setBackgroundColor(colorScheme.color10)
        setTextColor(colorScheme.colorDarken)
        strokeColor = ColorStateList.valueOf(colorScheme.color10)
        iconTint = ColorStateList.valueOf(colorScheme.colorDarken)
    }
}
