/*
 * Play-style IconButton: init sets variant to 2 and applies the default colours, and
 * setDefaultState overrides them with the scheme's primary text colour, a colorBG2 fill with a
 * matching stroke, and a colorPrimary100 icon tint.
 */
package com.zalrorex.liveboard.widget.redesign.button

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.getColorFromAttribute

class PlayButton(context: Context, attrs: AttributeSet) : IconButton(context, attrs) {

    init {
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.IconButton,
            0,
            0
        )
        variant = 2
        setDefaultState()
    }

    /**
     * Returns the Context from apply; colour lookups resolve against it, while the setters act on
     * the button.
     */
    override fun setDefaultState(): Context = context.apply {
        setTextColor(colorScheme.colorPrimary)
        setBackgroundColor(getColorFromAttribute(R.attr.colorBG2))
        icon?.setTint(getColorFromAttribute(R.attr.colorPrimary100))
        strokeColor = ColorStateList.valueOf(getColorFromAttribute(R.attr.colorBG2))
    }

}
