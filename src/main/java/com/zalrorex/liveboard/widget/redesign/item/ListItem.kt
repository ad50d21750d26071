/*
 * Provides a clickable list row that inflates a fixed layout of optional parts and fills them from
 * XML attributes. Construction sets the colors, start icon, title and subtitle, then hides the
 * avatar, new dot, label badge and end icon, attaches the touch listener and applies the default
 * state. The touch listener moves the row between default, pressed and active states. Each state
 * paints the start icon, title and end icon in one shared color. A set, nonzero defaultColorScheme
 * primary color overrides that color in every state.
 */
package com.zalrorex.liveboard.widget.redesign.item

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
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
import com.zalrorex.liveboard.util.getCurrentColorSchemeDefault
import com.zalrorex.liveboard.util.image.createParticipantDefaultIconRedesign
import com.zalrorex.liveboard.util.setBackgroundByAttr
import com.zalrorex.liveboard.util.setIconColor
import com.zalrorex.liveboard.widget.redesign.avatar.AvatarView
import com.zalrorex.liveboard.widget.redesign.badge.LabelBadge
import com.zalrorex.liveboard.widget.redesign.dot.NewDot

class ListItem(
    context: Context,
    attrs: AttributeSet?
) : ConstraintLayout(context, attrs) {

    /**
     * Values of the lineCountType attribute; any other value leaves title and subtitle visibility
     * as they were.
     */
    companion object {
        const val ONE = 1
        const val TWO = 2
    }

    var startIcon: ImageView? = null
    var avatar: AvatarView? = null
    var title: TextView? = null
    var subTitle: TextView? = null
    var newDot: NewDot? = null
    var labelBadge: LabelBadge? = null
    var endIcon: ImageView? = null
    /**
     * Flipped on every ACTION_DOWN through setPressedState, so it records press parity, not
     * selection.
     */
    var isMarked = false
    /**
     * When false, lifting the finger always returns the row to the default state instead of the
     * active one.
     */
    var hasActiveState = true

    var colorScheme: ColorScheme = ColorScheme()

    /**
     * Only consulted for a non-null, nonzero colorPrimary, which then replaces each state's own
     * color.
     */
    var defaultColorScheme: ColorScheme? = null


    init {
        isClickable = true
        // Inflating with this as root attaches the children here, so the findViewById calls below
        // must come after it.
        LayoutInflater.from(context).inflate(R.layout.list_item_layout, this)
        startIcon = findViewById(R.id.start_icon)
        avatar = findViewById(R.id.avatar)
        title = findViewById(R.id.title)
        subTitle = findViewById(R.id.sub_title)
        newDot = findViewById(R.id.new_dot)
        labelBadge = findViewById(R.id.label_badge)
        endIcon = findViewById(R.id.end_icon)

        val array: TypedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.ListItem,
            0, 0
        )
        array.apply {
            try {
                colorScheme = array.getCurrentColorScheme(context, R.styleable.ListItem_keyColor)
                defaultColorScheme = array.getCurrentColorSchemeDefault(context, R.styleable.ListItem_defaultColor)

                // A missing startIcon attribute yields 0, which hides the icon instead of loading
                // a resource.
                val startIconId = getResourceId(R.styleable.ListItem_startIcon, 0)
                if (startIconId == 0) hideStartIcon() else setStartIcon(startIconId)
                val titleLineCount = getInt(R.styleable.ListItem_lineCountType, ONE)
                setLineCountType(titleLineCount)
                // A missing title becomes an empty string, so the title view stays visible but
                // blank.
                val titleString = getString(R.styleable.ListItem_title) ?: ""
                setTitle(titleString)


                hasActiveState = getBoolean(R.styleable.ListItem_hasActiveState, true)

                // Runs after setLineCountType, so the presence of subTitle decides last:
                // lineCountType TWO with no subTitle still ends hidden, and ONE with a subTitle
                // ends shown.
                val subTitleString = getString(R.styleable.ListItem_subTitle)
                if (subTitleString == null) hideSubTitle() else setSubTitle(subTitleString)
            } finally {
                // The finally block recycles the array and hides the optional parts even if
                // reading an attribute throws.
                this.recycle()
                invalidate()
                hideAvatar()
                hideNewDot()
                hideLabelBadge()
                hideEndIcon()
            }
        }
        setTouchListener()
        // Applied after the listener is attached so the initial colors match the untouched state.
        setDefaultState()
    }

    private fun setLineCountType(typeLineCount: Int) {
        when (typeLineCount) {
            ONE -> {
                showTitle()
                hideSubTitle()
            }
            TWO -> {
                showTitle()
                showSubTitle()
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setTouchListener() {
        // Returning false leaves the event unconsumed, so normal click handling still runs after
        // the recoloring.
        setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    setPressedState()
                }
                MotionEvent.ACTION_CANCEL -> {
                    setDefaultState()
                }
                MotionEvent.ACTION_UP -> {
                    if (hasActiveState) {
                        val touchX: Int = event.x.toInt()
                        val touchY: Int = event.y.toInt()
                        // The bounds check uses view-local coordinates with inclusive edges; on a
                        // 300-wide row, lifting at x = 310 falls outside and resets to default.
                        if (0 <= touchX && touchX <= this.width && 0 <= touchY && touchY <= this.height) {
                            setActiveState()
                        } else {
                            setDefaultState()
                        }
                    } else setDefaultState()
                }
            }
            false
        }
    }

    fun setDefaultState() {
        val context = this.context
        setBackgroundByAttr(this, R.attr.colorTransparent, R.dimen.LIST_ITEM_corner_radius)
        val color =
            if (defaultColorScheme?.colorPrimary == null || defaultColorScheme?.colorPrimary == 0) context.getColorFromAttribute(R.attr.colorT8)
            else defaultColorScheme?.colorPrimary ?: 0
        startIcon?.setIconColor(color)
        title?.setTextColor(color)
        endIcon?.setIconColor(color)
    }

    fun setPressedState() {
        val context = this.context
        isMarked = !isMarked
        setBackgroundByAttr(this, R.attr.colorBG3, R.dimen.LIST_ITEM_corner_radius)
        val color =
            if (defaultColorScheme?.colorPrimary == null || defaultColorScheme?.colorPrimary == 0) colorScheme.colorPrimary
            else defaultColorScheme?.colorPrimary ?: 0
        startIcon?.setIconColor(color)
        title?.setTextColor(color)
        endIcon?.setIconColor(color)
    }

    fun setActiveState() {
        val context = this.context
        (background as? GradientDrawable)?.setColor(colorScheme.color10)
        val color =
            if (defaultColorScheme?.colorPrimary == null || defaultColorScheme?.colorPrimary == 0) colorScheme.colorDarken
            else defaultColorScheme?.colorPrimary ?: 0
        startIcon?.setIconColor(color)
        title?.setTextColor(color)
        endIcon?.setIconColor(color)
    }

    fun setStartIcon(
        @DrawableRes drawableId: Int
    ) {
        showStartIcon()
        startIcon?.setImageResource(drawableId)
    }

    fun showStartIcon() {
        startIcon?.visibility = View.VISIBLE
    }

    fun hideStartIcon() {
        startIcon?.visibility = View.GONE
    }

    /**
     * INVISIBLE keeps the icon's space in the layout, whereas hideStartIcon's GONE removes it.
     */
    fun makeInvisibleStartIcon() {
        startIcon?.visibility = View.INVISIBLE
    }

    /**
     * The placeholder drawable is built from name before the avatar is shown and handed to
     * AvatarView.
     */
    fun setAvatarImage(uriString: String?, name: String?) {
        val context = this.context
        val drawable = createParticipantDefaultIconRedesign(context, name)
        showAvatar()
        avatar?.setAvatarImage(uriString, drawable)
    }

    fun setAvatarImage(uriString: String, placeholder: Drawable) {
        showAvatar()
        avatar?.setAvatarImage(uriString, placeholder)
    }

    fun setAvatarImage(drawable: Drawable, placeholder: Drawable) {
        showAvatar()
        avatar?.setAvatarImage(drawable, placeholder)
    }

    fun showAvatar() {
        avatar?.visibility = View.VISIBLE
    }

    fun hideAvatar() {
        avatar?.visibility = View.GONE
    }

    /**
     * Passing null clears the text but keeps the title visible.
     */
    fun setTitle(title: String?) {
        showTitle()
        this.title?.text = title
    }

    fun setTitle(resId: Int) {
        showTitle()
        title?.text = resources.getString(resId)
    }

    fun showTitle() {
        title?.visibility = View.VISIBLE
    }

    /**
     * Like setTitle, a null value leaves an empty but visible subtitle.
     */
    fun setSubTitle(title: String?) {
        showSubTitle()
        subTitle?.text = title
    }

    fun showSubTitle() {
        subTitle?.visibility = View.VISIBLE
    }

    fun hideSubTitle() {
        subTitle?.visibility = View.GONE
    }

    fun hideNewDot() {
        newDot?.visibility = View.GONE
    }

    fun setLabelBadge(title: String) {
        showLabelBadge()
        labelBadge?.text = title
    }

    /**
     * Also makes the badge visible, even if no text has been set.
     */
    fun setLabelColor(scheme: ColorScheme) {
        showLabelBadge()
        labelBadge?.setBackgroundColor(scheme)
    }

    fun hideEndIcon() {
        endIcon?.visibility = View.GONE
    }

    fun hideLabelBadge() {
        labelBadge?.visibility = View.GONE
    }

    fun showEndIcon() {
        endIcon?.visibility = View.VISIBLE
    }

    fun showLabelBadge() {
        labelBadge?.visibility = View.VISIBLE
    }

    /**
     * Shows the end icon before loading the drawable, undoing the hide applied during
     * construction.
     */
    fun setEndIcon(
        @DrawableRes drawableId: Int
    ) {
        showEndIcon()
        endIcon?.setImageResource(drawableId)
    }

}
