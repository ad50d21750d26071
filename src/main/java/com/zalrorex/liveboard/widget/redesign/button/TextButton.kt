/*
 * Builds a MaterialButton whose size (XXS to L) and variant (primary, secondary, text, outline)
 * come from the TextButton styleable at construction. Init resets the base Material metrics, then
 * setSize applies a set of dimension resources through setButtonDefaults, and the variant, colour
 * scheme and start or end icon are read before the default colours are painted. variant and
 * colorScheme are shared state read by setDefaultState, setPressedState and setDisableState. A
 * touch listener swaps between the pressed and default looks, and isEnable switches between the
 * default and disabled looks. The setPadding override expects dimension resource ids, not pixels.
 */
package com.zalrorex.liveboard.widget.redesign.button

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.annotation.DimenRes
import androidx.annotation.FontRes
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.button.MaterialButton
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.ColorScheme
import com.zalrorex.liveboard.util.EnumTypes
import com.zalrorex.liveboard.util.getColorFromAttribute
import com.zalrorex.liveboard.util.getColorScheme
import com.zalrorex.liveboard.util.getCurrentColorScheme
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.util.pixelToSp

/**
 * The touch listener always returns false, so the normal click handling, including performClick,
 * still runs.
 */
@SuppressLint("ClickableViewAccessibility")
open class TextButton(context: Context, attrs: AttributeSet) :
    MaterialButton(context, attrs) {
    /* Text Button design
    Size:XXS, XS, S, M, L
     */

    var isEnable: Boolean = false
        set(value) {
            field = value
            // Each assignment repaints every colour. The field initializer does not run this
            // setter, so a new button starts enabled through the setDefaultState call in init even
            // though isEnable reads false.
            when (value) {
                true -> {
                    setDefaultState()
                }

                else -> {
                    setDisableState()
                }
            }
        }

    /**
     * Replaced in init and by setKeyColor; every state method paints from it.
     */
    open var colorScheme: ColorScheme = ColorScheme()

    /**
     * When false, setButtonDefaults skips the size's minimum width, so the 0 set in init remains.
     */
    private val hasMinWidth : Boolean
    protected var variant = PRIMARY

    init {
        includeFontPadding = false
        stateListAnimator = null
        strokeWidth = context.getDimenValue(R.dimen.thick_stroke_width)
        iconPadding = context.getDimenValue(R.dimen.BTN_icon_padding)
        rippleColor =
            ColorStateList.valueOf(context.getColorFromAttribute(R.attr.colorTransparent))
        // Zeroing the insets and both minimum sizes lets the height come only from padding and
        // text.
        insetBottom = 0
        insetTop = 0
        minWidth = 0
        minimumWidth = 0
        minHeight = 0
        minimumHeight = 0
        isAllCaps = false
        letterSpacing = 0f

        // Both default style arguments are 0, so only the XML attributes and the theme supply
        // values.
        val typedArray = context.theme.obtainStyledAttributes(
            attrs, R.styleable.TextButton,
            0, 0
        )
        try {
            // This must come before setSize, because setButtonDefaults reads hasMinWidth.
            hasMinWidth = typedArray.getBoolean(1, true)
            // The size defaults to M; a value that matches no size constant leaves the sizing from
            // init unchanged.
            setSize(typedArray.getInt(3, M))
            // The variant must be set before setDefaultState below, which picks its colours from
            // it.
            variant =
                typedArray.getInt(5, PRIMARY)
            colorScheme = typedArray.getCurrentColorScheme(
                context, 2
            )
            setIcon(typedArray)
            setDefaultState()
            setListeners()
        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            typedArray.recycle()
            invalidate()
        }
    }

    /**
     * setDefaultState also sets isEnabled to true, so this enables the button while isEnable keeps
     * its value.
     */
    fun setKeyColor(colorType: EnumTypes) {
        colorScheme = context.getColorScheme(colorType)
        setDefaultState()
    }

    /**
     * The start icon at index 4 wins. Only if it is absent is the index 0 drawable placed at the
     * text end; if both are absent, the icon is null with end gravity.
     */
    private fun setIcon(typedArray: TypedArray) {
        iconGravity = ICON_GRAVITY_TEXT_START
        icon = typedArray.getDrawable(4)
        if (icon == null) {
            iconGravity = ICON_GRAVITY_TEXT_END
            icon = typedArray.getDrawable(0)
        }
    }

    /**
     * Inside run, colour lookups use the context and the setters use the button. Primary fills
     * with the scheme colour and uses white text and icon. Secondary uses a colorBG4 fill and
     * stroke. Text is fully transparent. Outline keeps a transparent fill with a color50 stroke.
     * An unknown variant changes no colours but still enables the button.
     */
    open fun setDefaultState() {
        context.run {
            isEnabled = true
            when (variant) {
                PRIMARY -> {
                    setBackgroundColor(colorScheme.colorPrimary)
                    setTextColor(getColorFromAttribute(R.attr.colorWhite))
                    setIconTintResource(R.color.colorWhite)
                    strokeColor = ColorStateList.valueOf(colorScheme.colorPrimary)
                }

                SECONDARY -> {
                    setBackgroundColor(getColorFromAttribute(R.attr.colorBG4))
                    setTextColor(getColorFromAttribute(R.attr.colorT8))
                    setIconTintResource(R.color.navy_100)
                    strokeColor =
                        ColorStateList.valueOf(getColorFromAttribute(R.attr.colorBG4))
                }

                TEXT -> {
                    setBackgroundColor(getColorFromAttribute(R.attr.colorTransparent))
                    setStrokeColor(ColorStateList.valueOf(getColorFromAttribute(R.attr.colorTransparent)))
                    setTextColor(getColorFromAttribute(R.attr.colorT8))
                    setIconTintResource(R.color.navy_100)
                }

                OUTLINE -> {
                    setBackgroundColor(getColorFromAttribute(R.attr.colorTransparent))
                    setStrokeColor(ColorStateList.valueOf(colorScheme.color50))
                    setTextColor(getColorFromAttribute(R.attr.colorT8))
                    setIconTintResource(R.color.navy_100)
                }

                else -> {}
            }
        }
    }

    /**
     * Android calls a touch listener only while the view is enabled, so these swaps never
     * overwrite the disabled look. Down paints the pressed look, and up or cancel restores the
     * default look.
     */
    private fun setListeners() {
        this.setOnTouchListener { _, event: MotionEvent ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> { //state pressed
                    setPressedState()
                    return@setOnTouchListener false
                }

                MotionEvent.ACTION_UP -> { //state default
                    setDefaultState()
                    return@setOnTouchListener false
                }

                MotionEvent.ACTION_CANCEL -> { //state default
                    setDefaultState()
                    return@setOnTouchListener false
                }

                else -> return@setOnTouchListener false
            }
        }
    }

    /**
     * Primary darkens its fill and stroke. The other three variants take a color10 fill and
     * colorDarken text, as QuestionButton does.
     */
    private fun setPressedState() {
        with(context) {
            when (variant) {
                PRIMARY -> {
                    setBackgroundColor(colorScheme.colorDarken)
                    setTextColor(getColorFromAttribute(R.attr.colorT1))
                    strokeColor = ColorStateList.valueOf(colorScheme.colorDarken)
                }

                SECONDARY, TEXT, OUTLINE -> {
                    setBackgroundColor(colorScheme.color10)
                    setTextColor(colorScheme.colorDarken)
                    strokeColor = ColorStateList.valueOf(colorScheme.color10)
                }
            }
            // Runs after setTextColor, so the icon drawable takes the colour just set. For an
            // unknown variant it takes the existing text colour.
            icon?.setTint(currentTextColor)
        }
    }

    /**
     * Sizes map XXS=0 through L=4 to dimension sets. XS and XXS also thin the stroke set in init,
     * and L replaces the icon padding from init. Any other value changes nothing.
     */
    protected open fun setSize(size: Int) {
        with(context) {
            when (size) {
                L -> {
                    setButtonDefaults(
                        btnTextSize = R.dimen.B2,
                        corner = R.dimen.BTN_L_corner_radius,
                        minWidth = R.dimen.BTN_L_min_width,
                        iconSize = R.dimen.BTN_L_ic_size,
                        font = R.font.barlow_bold,
                        paddingVertical = R.dimen.BTN_L_vertical_padding,
                        paddingHorizontal = R.dimen.BTN_L_horizontal_padding
                    )
                    iconPadding = getDimenValue(R.dimen.BTN_L_icon_padding)
                }

                M -> {
                    setButtonDefaults(
                        btnTextSize = R.dimen.B3,
                        corner = R.dimen.BTN_M_corner_radius,
                        minWidth = R.dimen.BTN_M_min_width,
                        iconSize = R.dimen.BTN_M_ic_size,
                        font = R.font.barlow_semi_bold,
                        paddingVertical = R.dimen.BTN_M_vertical_padding,
                        paddingHorizontal = R.dimen.BTN_M_horizontal_padding
                    )
                }

                S -> {
                    setButtonDefaults(
                        btnTextSize = R.dimen.B4,
                        corner = R.dimen.BTN_S_corner_radius,
                        minWidth = R.dimen.BTN_S_min_width,
                        iconSize = R.dimen.BTN_S_ic_size,
                        font = R.font.barlow_semi_bold,
                        paddingVertical = R.dimen.BTN_S_vertical_padding,
                        paddingHorizontal = R.dimen.BTN_S_horizontal_padding
                    )
                }

                XS -> {
                    setStrokeWidth(getDimenValue(R.dimen.thin_stroke_width))
                    setButtonDefaults(
                        btnTextSize = R.dimen.B5,
                        corner = R.dimen.BTN_XS_corner_radius,
                        minWidth = R.dimen.BTN_XS_min_width,
                        iconSize = R.dimen.BTN_XS_ic_size,
                        font = R.font.barlow_semi_bold,
                        paddingVertical = R.dimen.BTN_XS_vertical_padding,
                        paddingHorizontal = R.dimen.BTN_XS_horizontal_padding
                    )
                }

                XXS -> {
                    setStrokeWidth(getDimenValue(R.dimen.thin_stroke_width))
                    setButtonDefaults(
                        btnTextSize = R.dimen.B6,
                        corner = R.dimen.BTN_XXS_corner_radius,
                        minWidth = R.dimen.BTN_XXS_min_width,
                        iconSize = R.dimen.BTN_XXS_ic_size,
                        font = R.font.barlow_semi_bold,
                        paddingVertical = R.dimen.BTN_XXS_vertical_padding,
                        paddingHorizontal = R.dimen.BTN_XXS_horizontal_padding
                    )
                }
            }
        }
    }

    /**
     * Every variant gets colorT4 text. Primary and secondary get a flat colorBG2 fill, text goes
     * fully transparent, and outline keeps a colorBG4 stroke on a transparent fill. The icon tint
     * is left as it was.
     */
    open fun setDisableState() {
        with(context) {
            isEnabled = false
            setTextColor(getColorFromAttribute(R.attr.colorT4))
            when (variant) {
                PRIMARY, SECONDARY -> {
                    setBackgroundColor(getColorFromAttribute(R.attr.colorBG2))
                    strokeColor =
                        ColorStateList.valueOf(getColorFromAttribute(R.attr.colorBG2))
                }

                TEXT -> {
                    setBackgroundColor(getColorFromAttribute(R.attr.colorTransparent))
                    strokeColor =
                        ColorStateList.valueOf(getColorFromAttribute(R.attr.colorTransparent))
                }

                OUTLINE -> {
                    setBackgroundColor(getColorFromAttribute(R.attr.colorTransparent))
                    strokeColor =
                        ColorStateList.valueOf(getColorFromAttribute(R.attr.colorBG4))
                }
            }
        }
    }

    /**
     * Every size except L uses the semi-bold default font. The dimension ids are resolved here,
     * except the padding ids, which go through the setPadding override.
     */
    private fun setButtonDefaults(
        @DimenRes btnTextSize: Int,
        @DimenRes corner: Int,
        @DimenRes minWidth: Int,
        @DimenRes iconSize: Int,
        @FontRes font: Int = R.font.barlow_semi_bold,
        @DimenRes paddingVertical: Int,
        @DimenRes paddingHorizontal: Int
    ) {
        with(context) {
            // The resource resolves to pixels; it is converted to sp because the textSize setter
            // interprets its value in sp.
            this@TextButton.textSize =
                getDimenValue(btnTextSize).toFloat().pixelToSp(context)
            cornerRadius = getDimenValue(corner)
            if (hasMinWidth) {
                this@TextButton.minWidth = getDimenValue(minWidth)
            }
            this@TextButton.iconSize = getDimenValue(iconSize)
            typeface = ResourcesCompat.getFont(this, font)
            // setPadding resolves the dimension resource ids itself
            setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)
        }
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(
            context.getDimenValue(left),
            context.getDimenValue(top),
            context.getDimenValue(right),
            context.getDimenValue(bottom)
        )
    }

    /**
     * The integers read from the styleable are compared against these. TEXT shares the value 2
     * with S, but sizes and variants are never compared with each other.
     */
    companion object {
        const val TEXT = 2
        private const val L = 4
        private const val M = 3
        private const val S = 2
        private const val XS = 1
        private const val XXS = 0
        private const val PRIMARY = 0
        private const val SECONDARY = 1
        private const val OUTLINE = 3
    }
}
