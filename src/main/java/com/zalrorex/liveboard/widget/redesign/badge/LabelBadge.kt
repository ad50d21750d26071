/*
 * A compact text label whose typography is fixed in code and whose size, colour, fill style and
 * one square corner come from XML attributes read once at construction. The init block reads the
 * styled attributes in a set order: colour scheme background, size padding, filled or outline
 * style, then the corner. It ends with setRightCorner, so the rounding lands on whichever
 * background the earlier steps left. setRightCorner is re-run after each public background change
 * so the chosen corner stays square. Padding goes through an override that takes dimension
 * resource ids, not pixels.
 */
package com.zalrorex.liveboard.widget.redesign.badge

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import androidx.annotation.AttrRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.ColorScheme
import com.zalrorex.liveboard.util.getColorFromAttribute
import com.zalrorex.liveboard.util.getCurrentColorScheme
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.pixelToSp
import com.zalrorex.liveboard.util.setBackgroundByAttr
import com.zalrorex.liveboard.util.setBackgroundByScheme
import com.zalrorex.liveboard.util.setConcreteCornerRadius
import com.zalrorex.liveboard.util.setViewBackground
import com.zalrorex.liveboard.widget.redesign.Corner

class LabelBadge(context: Context, attrs: AttributeSet) :
    AppCompatTextView(context, attrs) {

    // LABEL style attrs
    var colorScheme: ColorScheme = ColorScheme()
    /**
     * Read only by setRightCorner, so a new value takes effect on the next setRightCorner call,
     * which setBackgroundColor and setBackgroundSpecificColor make.
     */
    var corner: Corner = Corner.BOTTOM_LEFT

    /**
     * Integer values of the size attribute (index 1) and type attribute (index 2); S and FILLED
     * double as defaults when the attribute is absent.
     */
    companion object {
        private const val S = 0
        private const val M = 1
        private const val FILLED = 0
        private const val OUTLINE = 1
    }

    init {
        // P6 is resolved in pixels and converted to sp because setTextSize(Float) reads its
        // argument as sp.
        setTextSize(pixelToSp(getDimenValue(context, R.dimen.P6), context))
        typeface = ResourcesCompat.getFont(context, R.font.barlow_semi_bold)
        includeFontPadding = false
        // Both the TextView and the View minimum heights are zeroed so the badge can shrink to its
        // text plus padding.
        minHeight = 0
        minimumHeight = 0
        gravity = Gravity.CENTER
        val ta = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.LabelBadge, 0, 0
        )
        setBackgroundColor(getColorFromAttribute(context, R.attr.colorPrimary50))
        try {
            // Set properties from attrs of LabelBadge
            // check color
            colorScheme = getCurrentColorScheme(ta, context, 0)
            setBackgroundColor(colorScheme)
            // Indexes 0 to 3 are positions in the LabelBadge styleable array.
            setSize(ta.getInt(1, S))
            setType(ta.getInt(2, FILLED))
            // Unknown or missing corner values fall back to BOTTOM_LEFT; the corner is applied
            // after setType so the final setRightCorner shapes whatever background stands after
            // it.
            corner = Corner.values().firstOrNull {
                it.type == ta.getInt(
                    3,
                    Corner.BOTTOM_LEFT.type
                )
            }
                ?: Corner.BOTTOM_LEFT
            setRightCorner()
        } finally {
            // The finally block runs even if an attribute read throws, so the TypedArray is
            // released either way.
            ta.recycle() // have to call recycle to free the resources
            invalidate()
        }

    }

    // The corner named by [corner] is left square, the other three are rounded.
    private fun setRightCorner() {
        // r is in pixels; with r = 8 and corner TOP_RIGHT the call gets (8, 0, 8, 8), so only the
        // named corner is 0. A background that is not a GradientDrawable is left as it is.
        val r = getDimenValue(context, R.dimen.LABEL_Badge_radius)
        when (corner) {
            Corner.TOP_LEFT -> {
                (background as? GradientDrawable)?.let {
                    setConcreteCornerRadius(
                        it,
                        0.0f,
                        r.toFloat(), r.toFloat(), r.toFloat()
                    )
                }
            }

            Corner.TOP_RIGHT -> {
                (background as? GradientDrawable)?.let {
                    setConcreteCornerRadius(
                        it, r.toFloat(), 0.0f, r.toFloat(), r.toFloat()
                    )
                }
            }

            Corner.BOTTOM_RIGHT -> {
                (background as? GradientDrawable)?.let {
                    setConcreteCornerRadius(
                        it, r.toFloat(), r.toFloat(), r.toFloat(), 0.0f
                    )
                }
            }

            Corner.BOTTOM_LEFT -> {
                (background as? GradientDrawable)?.let {
                    setConcreteCornerRadius(
                        it, r.toFloat(), r.toFloat(), 0.0f, r.toFloat()
                    )
                }
            }
        }
    }

    /**
     * Passes dimension ids, not pixels, relying on the setPadding override to resolve them; a size
     * other than S or M changes nothing.
     */
    private fun setSize(size: Int) {
        when (size) {
            S -> setPadding(
                R.dimen.LABEL_S_Badge_padding_horizontal,
                R.dimen.LABEL_S_Badge_padding_vertical,
                R.dimen.LABEL_S_Badge_padding_horizontal,
                R.dimen.LABEL_S_Badge_padding_vertical
            )
            M -> setPadding(
                R.dimen.LABEL_L_Badge_padding_horizontal,
                R.dimen.LABEL_L_Badge_padding_vertical,
                R.dimen.LABEL_L_Badge_padding_horizontal,
                R.dimen.LABEL_L_Badge_padding_vertical
            )
        }
    }

    /**
     * FILLED fills and strokes with colorNew under colorT1 text; OUTLINE keeps a transparent fill
     * with a colorNew stroke and colorNew text; other values change nothing. The returned Context
     * is the view's own and init ignores it.
     */
    private fun setType(type: Int): Context {
        val contextColor = R.attr.colorNew
        val context = getContext()
// ColorType
        when (type) {
            FILLED -> {
                setTextColor(getColorFromAttribute(context, R.attr.colorT1))
                setViewBackground(
                    this,
                    contextColor,
                    contextColor,
                    R.dimen.thin_stroke_width
                )
            }
            OUTLINE -> {
                setTextColor(getColorFromAttribute(context, R.attr.colorNew))
                setViewBackground(
                    this,
                    R.attr.colorTransparent,
                    contextColor,
                    R.dimen.thin_stroke_width
                )
            }
        }
        return context
    }

    // Set BadgeView background color.
    fun setBackgroundColor(colorScheme: ColorScheme) {
        // Paints the scheme's primary colour, then setRightCorner restores the square corner on
        // the new background.
        setBackgroundByScheme(
            this,
            colorScheme.colorPrimary,
            R.dimen.LABEL_Badge_radius
        )
        setRightCorner()
    }

    /**
     * Also makes the badge visible before painting the colour held by the given theme attribute
     * and restoring the square corner.
     */
    fun setBackgroundSpecificColor(@AttrRes attrColor: Int) {
        visibility = VISIBLE
        setBackgroundByAttr(
            this,
            attrColor,
            R.dimen.LABEL_Badge_radius
        )
        setRightCorner()
    }

    // Arguments are dimension resource ids, resolved to pixels here.
    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        val context = getContext()
        // Every padding call on this view, including those from setSize, must pass resource ids; a
        // raw pixel value would be treated as an id.
        super.setPadding(
            getDimenValue(context, left), getDimenValue(context, top),
            getDimenValue(context, right), getDimenValue(context, bottom)
        )
    }

    /**
     * Overload for String only: it shows the badge, while assigning the text property goes through
     * the CharSequence setter and leaves visibility unchanged.
     */
    fun setText(passedText: String) {
        visibility = VISIBLE
        super.setText(passedText)
    }

    fun hideLabelBadge() {
        // GONE also removes the badge from layout, unlike INVISIBLE.
        visibility = GONE
    }

    fun showLabelBadge() {
        visibility = VISIBLE
    }

}
