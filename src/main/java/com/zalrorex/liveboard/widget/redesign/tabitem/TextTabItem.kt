/*
 * Builds a clickable, focusable text tab with an optional trailing icon. Construction inflates a
 * TextView and an ImageView, then reads a colour scheme, a size code and an initial label from
 * styled attributes. It then applies sizes, the default look and a touch listener, all of which
 * read the scheme. On a touch, down shows the pressed look. Up shows the active look only if the
 * finger is still over the view, otherwise the default look, and cancel also returns to default.
 */
package com.zalrorex.liveboard.widget.redesign.tabitem

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.ColorScheme
import com.zalrorex.liveboard.util.getColorFromAttribute
import com.zalrorex.liveboard.util.getCurrentColorScheme
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.pixelToSp
import com.zalrorex.liveboard.util.setBackgroundByAttr
import com.zalrorex.liveboard.util.setBackgroundByScheme
import com.zalrorex.liveboard.util.setIconColor
import com.zalrorex.liveboard.util.setStroke

class TextTabItem constructor(
    context: Context,
    attrs: AttributeSet?
) :
    ConstraintLayout(context, attrs) {

    companion object {
        /**
         * XS (1) is also the default when the attribute is absent. Any other value leaves text
         * size, icon size and padding untouched.
         */
        private const val XS = 1
        private const val S = 2
    }

    private var colorScheme = ColorScheme()

    /**
     * Nullable because findViewById returns null when the layout lacks the id, so every use goes
     * through a safe call.
     */
    var textName: TextView?

    var endIcon: ImageView?

    init {

        this.isClickable = true
        this.isFocusable = true

        val root = LayoutInflater.from(context).inflate(R.layout.text_tab_item_view, this)
        this.textName = root.findViewById(R.id.textName)
        this.endIcon = root.findViewById(R.id.end_icon)

        // Inside apply, this is the TypedArray, so view members need the this@TextTabItem
        // qualifier. The numeric indices are positions in R.styleable.TextTabItem.
        context.theme.obtainStyledAttributes(attrs, R.styleable.TextTabItem, 0, 0).apply {
            try {
                this@TextTabItem.colorScheme =
                    this@apply.getCurrentColorScheme(this@TextTabItem.context, 0)

                val sizeAttribute = this.getInt(1, XS)

                // This local shadows the textName field, and setText writes into the TextView
                // field. A null or empty string keeps whatever text the layout declares.
                val textName = this.getString(2)
                if (!textName.isNullOrEmpty())
                    this@TextTabItem.setText(textName)

                setSizes(sizeAttribute)
                setDefaultState()
                setTouchListener()
            } finally {
                this.recycle()
                this@TextTabItem.invalidate()
            }
        }
    }

    /**
     * Inside context.apply, this is the Context, so getDimenValue and pixelToSp resolve against
     * it. For code 2 (S), the label uses B4, the end icon becomes an ic_size_20 square, and the
     * padding uses the S horizontal and vertical values.
     */
    private fun setSizes(size: Int): Context {
        val invisibleColor = R.attr.colorTransparent
        return this.context.apply {
            when (size) {
                XS -> {
                    this@TextTabItem.setBackgroundByAttr(
                        invisibleColor,
                        R.dimen.TEXT_TAB_ITEM_XS_corner_radius
                    )

                    // setTextSize(Float) takes sp, so the pixel value goes through pixelToSp
                    // first.
                    this@TextTabItem.textName?.setTextSize(pixelToSp(getDimenValue(R.dimen.B5).toFloat(), this))

                    // Changes the icon's existing layout params in place. If it has none, the safe
                    // calls skip both assignments.
                    this@TextTabItem.endIcon?.layoutParams?.height = getDimenValue(R.dimen.ic_size_18)
                    this@TextTabItem.endIcon?.layoutParams?.width = getDimenValue(R.dimen.ic_size_18)

                    // The dimension resources are resolved to pixels here.
                    this@TextTabItem.setPadding(
                        getDimenValue(R.dimen.TEXT_TAB_ITEM_XS_padding_horizontal),
                        getDimenValue(R.dimen.TEXT_TAB_ITEM_XS_padding_vertical),
                        getDimenValue(R.dimen.TEXT_TAB_ITEM_XS_padding_horizontal),
                        getDimenValue(R.dimen.TEXT_TAB_ITEM_XS_padding_vertical)
                    )
                }

                S -> {
                    this@TextTabItem.setBackgroundByAttr(
                        invisibleColor,
                        R.dimen.TEXT_TAB_ITEM_S_corner_radius
                    )
                    this@TextTabItem.textName?.setTextSize(pixelToSp(getDimenValue(R.dimen.B4).toFloat(), this))

                    this@TextTabItem.endIcon?.layoutParams?.height = getDimenValue(R.dimen.ic_size_20)
                    this@TextTabItem.endIcon?.layoutParams?.width = getDimenValue(R.dimen.ic_size_20)

                    this@TextTabItem.setPadding(
                        getDimenValue(R.dimen.TEXT_TAB_ITEM_S_padding_horizontal),
                        getDimenValue(R.dimen.TEXT_TAB_ITEM_S_padding_vertical),
                        getDimenValue(R.dimen.TEXT_TAB_ITEM_S_padding_horizontal),
                        getDimenValue(R.dimen.TEXT_TAB_ITEM_S_padding_vertical)
                    )
                }
            }

            // The stroke is applied for every size code, including ones that match neither branch.
            this@TextTabItem.setStroke(
                this@TextTabItem.colorScheme.color20,
                getDimenValue(R.dimen.thin_stroke_width)
            )
        }
    }

    // Arguments are pixel values.
    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(
            left,
            top,
            right,
            bottom
        )
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setTouchListener() {
        // Returning false at the end leaves the event unconsumed, so the view's own click handling
        // still runs.
        this.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    setPressedState()
                }
                MotionEvent.ACTION_UP -> {
                    val width: Int = v.width
                    val touchX: Int = event.x.toInt()
                    // Coordinates are relative to the view and the ranges are inclusive. For
                    // example, with width 100, lifting at x=100 keeps the active look, while x=101
                    // resets to default. An x of -0.4 truncates to 0 and also counts as inside.
                    if (touchX in 0..width) {
                        val height: Int = v.height
                        val touchY: Int = event.y.toInt()
                        if (touchY in 0..height) {
                            setActiveState()
                        } else {
                            setDefaultState()
                        }
                    } else {
                        setDefaultState()
                    }
                }
                // Cancel, for instance when a parent takes over the gesture, drops the pressed
                // look.
                MotionEvent.ACTION_CANCEL -> {
                    setDefaultState()
                }
            }

            false
        }
    }

    /**
     * Public, so callers can reset the tab. Text and icon use the theme's colorT8, while
     * background and stroke match the pressed state.
     */
    fun setDefaultState() {
        this.context.apply {
            this@TextTabItem.setBackgroundByAttr(
                R.attr.colorTransparent,
                R.dimen.TEXT_TAB_ITEM_S_corner_radius
            )
            this@TextTabItem.setStroke(
                this@TextTabItem.colorScheme.color20,
                getDimenValue(R.dimen.thin_stroke_width)
            )

            this@TextTabItem.textName?.setTextColor(this.getColorFromAttribute(R.attr.colorT8))
            this@TextTabItem.endIcon?.setIconColor(this.getColorFromAttribute(R.attr.colorT8))
        }
    }

    fun setPressedState() {
        this.context.apply {
            this@TextTabItem.setBackgroundByAttr(
                R.attr.colorTransparent,
                R.dimen.TEXT_TAB_ITEM_S_corner_radius
            )
            this@TextTabItem.setStroke(
                this@TextTabItem.colorScheme.color20,
                getDimenValue(R.dimen.thin_stroke_width)
            )

            this@TextTabItem.textName?.setTextColor(this@TextTabItem.colorScheme.colorPrimary)
            this@TextTabItem.endIcon?.setIconColor(this@TextTabItem.colorScheme.colorPrimary)
        }
    }

    /**
     * Swaps the transparent background for a color10 fill and tints both text and icon with
     * colorDarken.
     */
    fun setActiveState() {
        this.context.apply {
            this@TextTabItem.setBackgroundByScheme(
                this@TextTabItem.colorScheme.color10,
                R.dimen.TEXT_TAB_ITEM_S_corner_radius
            )
            this@TextTabItem.textName?.setTextColor(this@TextTabItem.colorScheme.colorDarken)
            this@TextTabItem.endIcon?.setIconColor(this@TextTabItem.colorScheme.colorDarken)
        }
    }

    @JvmName("setText")
    fun setText(text: String) {
        this.textName?.text = text
    }

    /*
     * Shows the end icon and sets its image
     */
    fun setEndIcon(@DrawableRes drawableId: Int) {
        this.showEndIcon()
        this.endIcon?.setImageResource(drawableId)
    }

    /**
     * GONE removes the icon from layout so it takes no space, unlike INVISIBLE.
     */
    fun hideEndIcon() {
        this.endIcon?.visibility = View.GONE
    }

    fun showEndIcon() {
        this.endIcon?.visibility = View.VISIBLE
    }
}
