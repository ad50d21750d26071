/*
 * A clickable rounded tile with a start icon, title, subtitle and label badge, styled as enabled
 * or disabled from XML attributes and tinted with a colour scheme while pressed. The constructor
 * inflates create_board_item_layout into itself and caches the children. It then reads keyColor
 * into colorScheme, applies title, subtitle, icon and state, and installs a touch listener. Three
 * styling methods each repaint background, icon and text colours together: default uses theme
 * attributes, disabled adds an outline and greys everything, and active uses the scheme.
 */
package com.zalrorex.liveboard.widget.redesign.item

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.ColorScheme
import com.zalrorex.liveboard.util.getColorFromAttribute
import com.zalrorex.liveboard.util.getCurrentColorScheme
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.setBackgroundByAttr
import com.zalrorex.liveboard.util.setBackgroundByScheme
import com.zalrorex.liveboard.util.setIconColor
import com.zalrorex.liveboard.util.setStroke
import com.zalrorex.liveboard.widget.redesign.badge.LabelBadge

class CreateBoardItem(
    context: Context,
    attrs: AttributeSet
) : ConstraintLayout(
    context,
    attrs
) {

    var startIcon: ImageView? = null
    var title: TextView? = null
    var subTitle: TextView? = null
    var label: LabelBadge? = null

    var colorScheme: ColorScheme = ColorScheme()

    init {

        // Being clickable lets the view's own touch handling claim the gesture, so later events
        // keep arriving even though the listener returns false.
        this.isClickable = true

        val infoViewLayout = LayoutInflater
            .from(context)
            .inflate(R.layout.create_board_item_layout, this)

        initView(infoViewLayout)

        context
            .theme
            .obtainStyledAttributes(
                attrs, R.styleable.CreateBoardItem, 0, 0
            )
            .apply {
                try {
                    colorScheme = getColorScheme(context)
                    // A missing title or subtitle attribute falls back to empty text, so both
                    // views are still shown, just blank.
                    val title = getString(R.styleable.CreateBoardItem_title) ?: ""
                    val subtitle = getString(R.styleable.CreateBoardItem_subtitle) ?: ""
                    val icon: Drawable? = getDrawable(R.styleable.CreateBoardItem_startIcon)
                    // An absent state attribute counts as enabled. Only the value 1 gives the
                    // default look; any other value, such as 0, disables the item.
                    val state = getInt(R.styleable.CreateBoardItem_state, ENABLE)

                    setTitle(title)
                    setSubTitle(subtitle)
                    if (icon != null)  setStartIcon(icon)

                    if (state == ENABLE) setDefaultState()
                    else setDisableState()

                    setTouchListener()
                }
                finally {
                    recycle()
                    invalidate()
                }
            }
    }

    private fun initView(item: View) {
        startIcon = item.findViewById(R.id.start_icon)

        title = item.findViewById(R.id.title)
        subTitle = item.findViewById(R.id.sub_title)

        label = item.findViewById(R.id.label)
    }

    private fun TypedArray.getColorScheme(context: Context): ColorScheme =
        getCurrentColorScheme(this, context, R.styleable.CreateBoardItem_keyColor)

    private fun setDefaultState() {
        context.apply {
            setBackgroundByAttr(this@CreateBoardItem, R.attr.colorBG3, R.dimen.CREATE_BOARD_ITEM_corner_radius)

            startIcon?.setIconColor(getColorFromAttribute(this@apply, R.attr.colorT7))

            title?.setTextColor(getColorFromAttribute(this@apply, R.attr.colorT8))

            subTitle?.setTextColor(getColorFromAttribute(this@apply, R.attr.colorT7))
        }
    }

    fun setDisableState() {
        context.apply {
            // Inside context.apply, isEnabled still resolves to the view, since Context has none.
            // Unlike the default state, this state also draws a thin outline in colorBG4.
            isEnabled = false

            setBackgroundByAttr(this@CreateBoardItem, R.attr.colorTransparent, R.dimen.CREATE_BOARD_ITEM_corner_radius)
            setStroke(this@CreateBoardItem, getColorFromAttribute(this@apply, R.attr.colorBG4), getDimenValue(R.dimen.thin_stroke_width))

            startIcon?.setIconColor(getColorFromAttribute(this@apply, R.attr.colorT4))

            title?.setTextColor(getColorFromAttribute(this@apply, R.attr.colorT4))

            subTitle?.setTextColor(getColorFromAttribute(this@apply, R.attr.colorT4))
        }
    }

    private fun setActiveState() {
        context.apply {
            // colorScheme is read only here, so the keyColor attribute changes only the pressed
            // look.
            setBackgroundByScheme(this@CreateBoardItem, colorScheme.color10, R.dimen.CREATE_BOARD_ITEM_corner_radius)

            startIcon?.setIconColor(colorScheme.colorDarken)

            title?.setTextColor(colorScheme.colorDarken)

            subTitle?.setTextColor(colorScheme.colorDarken)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setTouchListener() {
        // Returns false so the event is not consumed and the view's own handling, including click
        // dispatch, still runs. Moves are ignored, so the look changes only on press, release and
        // cancel.
        setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    setActiveState()
                }
                MotionEvent.ACTION_UP -> {
                    // Coordinates are relative to the view, truncated to Int, and the bounds are
                    // inclusive. On a 300 by 100 item, a release at (150, 50) keeps the active
                    // colours, while one at (310, 50) restores the default.
                    if (0 <= event.x.toInt() && event.x.toInt() <= width &&
                        0 <= event.y.toInt() && event.y.toInt() <= height
                    )
                        setActiveState()
                    else
                        setDefaultState()
                }
                MotionEvent.ACTION_CANCEL -> {
                    setDefaultState()
                }
            }
            false
        }
    }

    fun setTitle(text: String) {
        showTitle()
        title?.text = text
    }

    fun showTitle() {
        title?.isVisible = true
    }

    fun hideTitle() {
        title?.isVisible = false
    }

    fun setSubTitle(text: String) {
        showSubTitle()
        this.subTitle?.text = text
    }

    fun showSubTitle() {
        this.subTitle?.isVisible = true
    }

    fun hideSubTitle() {
        this.subTitle?.isVisible = false
    }

    /**
     * Resource-id overload; init uses the Drawable overload below for the XML startIcon attribute.
     */
    fun setStartIcon(icon: Int) {
        showStartIcon()
        startIcon?.setImageResource(icon)
    }

    fun setStartIcon(drawable: Drawable) {
        showStartIcon()
        startIcon?.setImageDrawable(drawable)
    }

    fun hideStartIcon() {
        startIcon?.isVisible = false
    }

    fun showStartIcon() {
        startIcon?.isVisible = true
    }

    fun setLabelBadge(title: String) {
        showLabelBadge()
        label?.text = title
    }

    fun showLabelBadge() {
        label?.isVisible = true
    }

    fun hideLabelBadge() {
        label?.isVisible = false
    }

    companion object {
        private const val ENABLE = 1
        private const val DISABLE = 0
    }
}
