/*
 * Builds a clickable, focusable square icon tab. Construction inflates a layout holding one
 * ImageView and reads a colour scheme, an optional drawable and a size code from styled
 * attributes. It then applies the size, the default look and a touch listener. The colour scheme
 * set here feeds every later state change. Touches switch to the pressed look on down and to the
 * active look on up, and callers may also call those two directly.
 */
package com.zalrorex.liveboard.widget.redesign.tabitem

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.ColorScheme
import com.zalrorex.liveboard.util.getColorFromAttribute
import com.zalrorex.liveboard.util.getCurrentColorScheme
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.setBackgroundByAttr
import com.zalrorex.liveboard.util.setBackgroundByScheme
import com.zalrorex.liveboard.util.setIconColor
import com.zalrorex.liveboard.util.setStroke

class IconTabItem constructor(context: Context, attrs: AttributeSet?) :
        ConstraintLayout(context, attrs) {

    companion object {
        /**
         * Size codes compared with the integer from the styleable. Any other value matches neither
         * branch in setSizeDefaults, so only the stroke is applied.
         */
        private const val XS = 1
        private const val S = 2
    }

    /**
     * Replaced in init, and every state method reads its colours from here.
     */
    private var colorScheme = ColorScheme()

    var iconImage: ImageView? = null

    init {
        setClickable(true)
        setFocusable(true)

        // Inflating with this as root attaches the layout's children to this view, so the
        // ImageView lookup below can find them.
        val root = LayoutInflater.from(context).inflate(R.layout.icon_tab_item_layout, this)

        this.iconImage = root.findViewById(R.id.icon_image)

        // The indices passed to the getters below are positions in R.styleable.IconTabItem, so
        // they must follow its declared attribute order.
        val attributeArray = context.theme.obtainStyledAttributes(attrs, R.styleable.IconTabItem, 0, 0)
        try {
            // Must come before setSizeDefaults and setDefaultState, which read color20 from the
            // scheme.
            this.colorScheme = attributeArray.getCurrentColorScheme(context, 1)

            val drawable = attributeArray.getDrawable(0)

            drawable?.let { setIcon(it) }

            val sizeAttr = attributeArray.getInt(2, XS)

            setSizeDefaults(sizeAttr)
            setDefaultState()
            setTouchListener()
        } finally {
            // The finally block recycles the TypedArray even if a step above throws.
            attributeArray.recycle()
            invalidate()
        }
    }

    private fun setSizeDefaults(size: Int) {
        val invisibleColor = R.attr.colorTransparent
        when (size) {
            XS -> {
                this.setBackgroundByAttr(invisibleColor, R.dimen.TEXT_TAB_ITEM_XS_corner_radius)
                val icLayoutParams = ViewGroup.LayoutParams(
                        context.getDimenValue(R.dimen.ic_size_18),
                        context.getDimenValue(R.dimen.ic_size_18)
                )
                this.layoutParams = icLayoutParams

                val padding = context.getDimenValue(R.dimen.ICON_TAB_ITEM_XS_padding)
                this.setPadding(padding, padding, padding, padding)
            }
            S -> {
                this.setBackgroundByAttr(invisibleColor, R.dimen.TEXT_TAB_ITEM_S_corner_radius)
                val icLayoutParams = ViewGroup.LayoutParams(
                        context.getDimenValue(R.dimen.ic_size_20),
                        context.getDimenValue(R.dimen.ic_size_20)
                )
                this.layoutParams = icLayoutParams

                val padding = context.getDimenValue(R.dimen.ICON_TAB_ITEM_S_padding)
                this.setPadding(padding, padding, padding, padding)
            }
        }

        this.setStroke(this.colorScheme.color20, context.getDimenValue(R.dimen.thin_stroke_width))
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setTouchListener() {
        // Returning false leaves the event unconsumed, so the view's own touch and click handling
        // still run after the look changes.
        this.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    setPressedState()
                }
                MotionEvent.ACTION_UP -> {
                    // Any up event sets the active look, wherever the finger is lifted. Other
                    // actions pass through unchanged.
                    setActiveState()
                }
            }
            false
        }
    }

    /**
     * The tint comes from the theme attribute colorT8, not the scheme. Background and stroke match
     * the pressed state, so only the tint differs between the two.
     */
    private fun setDefaultState() {
        this.setBackgroundByAttr(R.attr.colorTransparent, R.dimen.TEXT_TAB_ITEM_S_corner_radius)
        this.setStroke(this.colorScheme.color20, context.getDimenValue(R.dimen.thin_stroke_width))
        this.iconImage?.setIconColor(this.context.getColorFromAttribute(R.attr.colorT8))
    }

    fun setPressedState() {
        this.setBackgroundByAttr(R.attr.colorTransparent, R.dimen.TEXT_TAB_ITEM_S_corner_radius)
        this.setStroke(this.colorScheme.color20, context.getDimenValue(R.dimen.thin_stroke_width))
        this.iconImage?.setIconColor(this.colorScheme.colorPrimary)
    }

    fun setActiveState() {
        // Fills the background with the scheme's color10 instead of the transparent attribute.
        this.setBackgroundByScheme(this.colorScheme.color10, R.dimen.TEXT_TAB_ITEM_S_corner_radius)
        this.iconImage?.setIconColor(this.colorScheme.colorDarken)
    }

    /**
     * Both overloads do nothing when the layout had no icon_image view.
     */
    fun setIcon(@DrawableRes drawableId: Int) {
        this.iconImage?.setImageResource(drawableId)
    }

    fun setIcon(drawable: Drawable) {
        this.iconImage?.setImageDrawable(drawable)
    }
}
