/*
 * Renders a MaterialButton that shows an icon and restyles its background, stroke, icon tint and
 * an optional corner arrow for four variants (PRIMARY, SECONDARY, TEXT, OUTLINE) across default,
 * pressed and disabled states. The constructor reads the styled attributes, applies one of five
 * size presets and then paints the default state. From then on the touch listener, setEnabled,
 * updateSelectedState and setIconResourceWithState each switch between the three state methods.
 * Those methods record the result in pressState so that a later icon change can reapply the same
 * look. onDraw adds the rotated arrow after the button's own drawing, so it sits on top.
 */
package com.zalrorex.liveboard.widget.redesign.button

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.VectorDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.toBitmap
import com.google.android.material.button.MaterialButton
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.pages.extensions.setColorFilter
import com.zalrorex.liveboard.util.ColorScheme
import com.zalrorex.liveboard.util.dpToPixel
import com.zalrorex.liveboard.util.getColorFromAttribute
import com.zalrorex.liveboard.util.getCurrentColorScheme
import com.zalrorex.liveboard.util.getDimenValue
import com.zalrorex.liveboard.widget.redesign.Corner

@SuppressLint("ClickableViewAccessibility")
open class IconButton(
    context: Context, attrs: AttributeSet?
) : MaterialButton(context, attrs) {

    /**
     * Variant codes and size codes are separate value sets that overlap numerically, such as XXS
     * and PRIMARY both being 0. ROUNDED and CIRCULAR are a third set, used only for the
     * corner-type attribute.
     */
    companion object {
        const val PRIMARY = 0
        const val SECONDARY = 1
        const val TEXT = 2
        const val OUTLINE = 3
        const val XXS = 0
        private const val ROUNDED = 1
        private const val CIRCULAR = 0
        const val XS = 1
        const val S = 2
        const val M = 3
        const val L = 4
    }

    /**
     * Current visual state, written by each state method. setIconResourceWithState reads it to
     * restyle a newly set icon.
     */
    private var pressState = PressState.DEFAULT
    /**
     * Snapshot of pressState taken on ACTION_DOWN, used to restore the look when the finger is
     * released outside the view.
     */
    private var previousState = PressState.DEFAULT
    private var rect: Rect? = null
    /**
     * Brand colours for the variant styles, loaded from the styled attribute at index 4;
     * subclasses may override it.
     */
    protected open var colorScheme = ColorScheme()
    /**
     * Corner where the arrow is drawn; null means no arrow is drawn.
     */
    var cornerOfDrawable: Corner? = null
    private var cornerDrawable: Drawable? = null
    private var cornerType: Int = 0
    /**
     * When true, a release inside the button leaves it in the pressed look instead of returning to
     * default.
     */
    private var stayPressed: Boolean = false
    /**
     * When true, seIconTint never changes the icon tint, so the state methods leave the icon's
     * colours as they are.
     */
    private var dismissIconTint: Boolean = false
    /**
     * Changing this field does not restyle the button until one of the state methods runs again.
     */
    var variant: Int = PRIMARY

    init {
        insetBottom = 0
        insetTop = 0;
        minWidth = 0
        minimumWidth = 0;
        minHeight = 0
        minimumHeight = 0;
        iconPadding = 0
        includeFontPadding = false
        stateListAnimator = null
        strokeWidth = getDimenValue(context, R.dimen.thick_stroke_width)
        iconGravity = ICON_GRAVITY_TEXT_START
        rippleColor = ColorStateList.valueOf(
            getColorFromAttribute(
                context, R.attr.colorTransparent
            )
        )
        // The attributes are read by index within R.styleable.IconButton: 0 corner type, 1 arrow
        // corner, 2 dismissIconTint, 3 icon, 4 colour scheme, 5 size, 6 stayPressed, 7 variant.
        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.IconButton, 0, 0)
        try {
            icon = array.getDrawable(3)
            // This initial tint is applied directly, so it happens even when dismissIconTint is
            // set.
            icon?.setTint(getColorFromAttribute(context, R.attr.colorT8))
            // If no Corner has a type equal to the value read (default -1), cornerOfDrawable stays
            // null and no arrow is drawn.
            cornerOfDrawable = Corner.values().find {
                it.type == array.getInt(1, -1)
            }
            cornerDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_arrow_top_end)
            cornerType = array.getInt(0, ROUNDED)
            stayPressed = array.getBoolean(6, false)
            dismissIconTint = array.getBoolean(2, false)
            // setSizes runs after cornerType is read because the corner radius depends on it. For
            // XXS and XS it replaces the thick stroke width set above with the thin one.
            setSizes(array.getInt(5, M));
            variant = array.getInt(7, PRIMARY)
            colorScheme = getCurrentColorScheme(array, context, 4)
            initListeners()
        } finally {
            array.recycle()
            invalidate()
            // Because this is in finally, the default colours for the current variant and colour
            // scheme are applied even if reading an attribute throws.
            setDefaultState()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The arrow is drawn after super.onDraw so that it paints over the background and icon.
        drawTopEndExpanderIcon(canvas)
    }

    /**
     * Each call rotates a fresh bitmap and places it at the chosen corner at its intrinsic size.
     * For example, with a width of 120 and an arrow 24 wide at TOP_RIGHT, the bounds become left
     * 96, top 0, right 120, bottom 24.
     */
    private fun drawTopEndExpanderIcon(canvas: Canvas?) {
        canvas?.let {
            cornerOfDrawable?.let { corner ->
                cornerDrawable?.let { drawable ->
                    val normalizedDrawable =
                        getNormalizedDrawable(drawable) ?: return

                    var left = 0
                    var top = 0
                    var right = 0
                    var bottom = 0
                    when (corner) {
                        Corner.TOP_LEFT -> {
                            right = normalizedDrawable.intrinsicWidth
                            bottom = normalizedDrawable.intrinsicHeight
                        }
                        Corner.TOP_RIGHT -> {
                            left = width - normalizedDrawable.intrinsicWidth
                            right = width
                            bottom = normalizedDrawable.intrinsicHeight
                        }
                        Corner.BOTTOM_RIGHT -> {
                            left = width - normalizedDrawable.intrinsicWidth
                            top = height - normalizedDrawable.intrinsicHeight
                            right = width
                            bottom = height
                        }
                        Corner.BOTTOM_LEFT -> {
                            top = height - normalizedDrawable.intrinsicHeight
                            right = normalizedDrawable.intrinsicWidth
                            bottom = height
                        }
                    }
                    normalizedDrawable.setBounds(left, top, right, bottom)
                    normalizedDrawable.draw(it)
                }
            }
        }
    }

    /**
     * Every tint change made by the state methods passes through here, so dismissIconTint can
     * suppress all of them at once.
     */
    private fun seIconTint(color: Int) {
        if (!dismissIconTint) icon?.setTint(color)
    }

    // Rotates the top-end arrow so that it points towards the configured corner.
    private fun getNormalizedDrawable(drawable: Drawable): BitmapDrawable? {
        // The non-null assertion depends on the caller; drawTopEndExpanderIcon only calls this
        // after checking cornerOfDrawable.
        val rotation = when (cornerOfDrawable!!) {
            Corner.TOP_LEFT -> -90.0f
            Corner.TOP_RIGHT -> 0.0f
            Corner.BOTTOM_LEFT -> 180.0f
            Corner.BOTTOM_RIGHT -> 90.0f
        }
        val vectorDrawable = drawable as? VectorDrawable
        vectorDrawable?.toBitmap()?.let { bitmap ->
            val matrix = Matrix()
            // Rotations of 90 and -90 swap the bitmap's width and height, so the bounds in
            // drawTopEndExpanderIcon use the rotated dimensions.
            matrix.postRotate(rotation)
            val normalizedBitmap = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
            )
            return BitmapDrawable(context.resources, normalizedBitmap)
        }
        return null
    }

    /**
     * The listener only changes colours. It returns false, so MaterialButton still receives every
     * event and handles clicks and its own pressed state.
     */
    protected open fun initListeners() {
        setOnTouchListener { v: View, event: MotionEvent ->
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    // The release point is in view-local coordinates, so a point inside the button
                    // means 0 ≤ x ≤ width and 0 ≤ y ≤ height, edges included.
                    if (0f <= event.x && event.x <= this.width.toFloat() && 0f <= event.y && event.y <= this.height.toFloat()) {
                        if (stayPressed) {
                            setPressedState()
                        } else {
                            setDefaultState()
                        }
                    } else {
                        // A release outside the button undoes the press. For example, a button in
                        // its default look that is pressed and then dragged off returns to
                        // default, and one that was already pressed stays pressed.
                        when (previousState) {
                            PressState.PRESSED -> setPressedState()
                            else -> setDefaultState()
                        }
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    // setDefaultState already sets pressState to DEFAULT, so the second assignment
                    // has no further effect. A cancelled gesture always ends in the default look,
                    // whatever previousState was.
                    setDefaultState(); this.pressState = PressState.DEFAULT
                }
                MotionEvent.ACTION_DOWN -> {
                    this.rect = Rect(v.left, v.top, v.right, v.bottom)
                    // The state is captured before setPressedState overwrites pressState;
                    // reversing the two lines would make an outside release always keep the
                    // pressed look.
                    this.previousState = this.pressState
                    setPressedState()
                }
            }
            false
        }
    }

    /**
     * Default colours per variant. PRIMARY uses the scheme's primary colour with the colorT1 icon
     * colour, SECONDARY a colorBG4 fill, TEXT a transparent fill, and OUTLINE a transparent fill
     * with a color50 stroke. For a variant code outside 0–3 only pressState changes.
     */
    open fun setDefaultState(): Context {
        val context = context;
        pressState = PressState.DEFAULT;
        when (variant) {
            PRIMARY -> {
                setBackgroundColor(colorScheme.colorPrimary);
                seIconTint(getColorFromAttribute(context, R.attr.colorT1));
                strokeColor = ColorStateList.valueOf(colorScheme.colorPrimary);
                cornerDrawable?.let {
                    it.setColorFilter(
                        getColorFromAttribute(context, R.attr.colorT1)
                    )
                };
            }
            SECONDARY -> {
                setBackgroundColor(getColorFromAttribute(context, R.attr.colorBG4));
                seIconTint(getColorFromAttribute(context, R.attr.colorT8));
                strokeColor = ColorStateList.valueOf(
                    getColorFromAttribute(
                        context, R.attr.colorBG4
                    )
                );
                cornerDrawable?.let {
                    it.setColorFilter(
                        getColorFromAttribute(context, R.attr.colorT8)
                    )
                };
            }
            TEXT -> {
                setBackgroundColor(getColorFromAttribute(context, R.attr.colorTransparent));

                seIconTint(getColorFromAttribute(context, R.attr.colorT8));
                strokeColor = ColorStateList.valueOf(
                    getColorFromAttribute(
                        context, R.attr.colorTransparent
                    )
                );

                cornerDrawable?.let {
                    it.setColorFilter(
                        getColorFromAttribute(context, R.attr.colorT8)
                    )
                };
            }
            OUTLINE -> {
                setBackgroundColor(getColorFromAttribute(context, R.attr.colorTransparent));
                seIconTint(getColorFromAttribute(context, R.attr.colorT8));
                strokeColor = ColorStateList.valueOf(colorScheme.color50);
                cornerDrawable?.let {
                    it.setColorFilter(
                        getColorFromAttribute(context, R.attr.colorT8)
                    )
                };
            }
        }
        return context;
    }

    /**
     * Pressed colours per variant. PRIMARY darkens its fill, SECONDARY and TEXT take a color10
     * fill with a darkened icon, and OUTLINE fills with the primary colour like the default
     * PRIMARY look.
     */
    open fun setPressedState(): Context {
        val context = context;
        pressState = PressState.PRESSED;
        when (variant) {
            PRIMARY -> {
                setBackgroundColor(colorScheme.colorDarken);
                seIconTint(getColorFromAttribute(context, R.attr.colorT1));
                strokeColor = ColorStateList.valueOf(colorScheme.colorDarken);
                cornerDrawable?.let {
                    it.setColorFilter(
                        getColorFromAttribute(context, R.attr.colorT1)
                    )
                };
            }
            SECONDARY -> {
                setBackgroundColor(colorScheme.color10);
                seIconTint(colorScheme.colorDarken);
                strokeColor = ColorStateList.valueOf(colorScheme.color10);
                cornerDrawable?.let { it.setColorFilter(colorScheme.colorDarken) };
            }
            TEXT -> {
                setBackgroundColor(colorScheme.color10);
                seIconTint(colorScheme.colorDarken);
                strokeColor = ColorStateList.valueOf(colorScheme.color10);
                cornerDrawable?.let { it.setColorFilter(colorScheme.colorDarken) };
            }
            OUTLINE -> {
                setBackgroundColor(colorScheme.colorPrimary);
                seIconTint(getColorFromAttribute(context, R.attr.colorT1));
                strokeColor = ColorStateList.valueOf(colorScheme.colorPrimary)
                cornerDrawable?.let {
                    it.setColorFilter(
                        getColorFromAttribute(context, R.attr.colorT1)
                    )
                };
            }
        }
        return context;
    }

    /**
     * Disabled look. PRIMARY and SECONDARY get a colorBG2 fill, while TEXT and OUTLINE stay
     * transparent. Text colour and icon tint are then set to colorT4 for every variant, including
     * an unknown one.
     */
    private fun setDisableState(): Context {
        val context = context;
        pressState = PressState.DISABLE;
        when (variant) {
            PRIMARY -> {
                setBackgroundColor(getColorFromAttribute(context, R.attr.colorBG2));
                strokeColor = ColorStateList.valueOf(getColorFromAttribute(context, R.attr.colorBG2));
                cornerDrawable?.let {
                    it.setColorFilter(
                        getColorFromAttribute(context, R.attr.colorBG2)
                    )
                };
            }
            SECONDARY -> {
                setBackgroundColor(getColorFromAttribute(context, R.attr.colorBG2));
                strokeColor = ColorStateList.valueOf(getColorFromAttribute(context, R.attr.colorBG2));
                cornerDrawable?.let {
                    it.setColorFilter(
                        getColorFromAttribute(context, R.attr.colorBG2)
                    )
                };
            }
            TEXT -> {
                setBackgroundColor(getColorFromAttribute(context, R.attr.colorTransparent));
                strokeColor =
                    ColorStateList.valueOf(getColorFromAttribute(context, R.attr.colorTransparent));
                cornerDrawable?.let {
                    it.setColorFilter(
                        getColorFromAttribute(context, R.attr.colorBG4)
                    )
                };
            }
            OUTLINE -> {
                setBackgroundColor(getColorFromAttribute(context, R.attr.colorTransparent));
                strokeColor = ColorStateList.valueOf(getColorFromAttribute(context, R.attr.colorBG4));
                cornerDrawable?.let {
                    it.setColorFilter(
                        getColorFromAttribute(context, R.attr.colorBG4)
                    )
                };
            }
        }
        setTextColor(getColorFromAttribute(context, R.attr.colorT4))
        seIconTint(getColorFromAttribute(context, R.attr.colorT4))
        return context;
    }

    // Arguments are dimension resource ids.
    private fun setDefaultState(corner: Int, iconSize: Int, padding: Int): Context {
        val context = context;
        // With CIRCULAR the radius comes from the IC_BTN_corner_radius theme attribute and is
        // converted from dp to pixels. Any other corner type uses the size preset's corner
        // dimension.
        val cornerRadius =
            if (cornerType == CIRCULAR) dpToPixel(
                getColorFromAttribute(this.context, R.attr.IC_BTN_corner_radius).toFloat(),
                this.context
            ) else getDimenValue(context, corner)
        this.cornerRadius = cornerRadius
        this.iconSize = getDimenValue(context, iconSize)
        // padding is a dimension resource id; the overridden setPadding below turns it into
        // pixels.
        this.setPadding(padding, padding, padding, padding);
        return context;
    }

    /**
     * Applies one of five size presets, each giving its own corner, icon-size and padding
     * dimensions. An unknown size code changes nothing, and only XXS and XS switch to the thin
     * stroke.
     */
    open fun setSizes(size: Int): Context {
        val context = context;
        when (size) {
            XXS -> {
                strokeWidth = getDimenValue(context, R.dimen.thin_stroke_width)
                setDefaultState(R.dimen.BTN_XXS_corner_radius, R.dimen.BTN_XXS_ic_size, R.dimen.IC_BTN_XXS_padding);
            }
            XS -> {
                this.strokeWidth = getDimenValue(context, R.dimen.thin_stroke_width)
                setDefaultState(R.dimen.BTN_XS_corner_radius, R.dimen.BTN_XS_ic_size, R.dimen.IC_BTN_XS_padding);
            }
            S -> {
                setDefaultState(R.dimen.BTN_S_corner_radius, R.dimen.BTN_S_ic_size, R.dimen.IC_BTN_S_padding);
            }
            M -> {
                setDefaultState(R.dimen.BTN_M_corner_radius, R.dimen.BTN_M_ic_size, R.dimen.IC_BTN_M_padding);
            }
            L -> {
                setDefaultState(R.dimen.BTN_L_corner_radius, R.dimen.BTN_L_ic_size, R.dimen.IC_BTN_L_padding);
            }
        }
        return context;
    }

    fun setIconImage(drawable: Drawable){
        this.icon = drawable;
    }

    /**
     * setIconResource installs a new drawable, so the current state's method is run again to give
     * it the matching tint.
     */
    fun setIconResourceWithState(@DrawableRes iconResourceId: Int) {
        this.setIconResource(iconResourceId);
        when (pressState) {
            PressState.DEFAULT -> setDefaultState()
            PressState.PRESSED -> setPressedState()
            PressState.DISABLE -> setDisableState()
        }
    }

    // Paddings are passed as dimension resource ids and resolved to pixels here.
    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        val context = context;
        // Each argument is looked up as a dimension resource, so callers must pass resource ids
        // rather than pixel values.
        super.setPadding(
            getDimenValue(context, left),
            getDimenValue(context, top),
            getDimenValue(context, right),
            getDimenValue(context, bottom),
        );
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // isEnabled already holds the new value here. Enabling always returns to the default look,
        // even if the button was showing the pressed state.
        if (isEnabled) {
            setDefaultState()
        } else {
            setDisableState()
        }
    }

    /**
     * Only swaps between the pressed and default colours; the View's own selected flag is not
     * touched.
     */
    fun updateSelectedState(isSelected: Boolean) {
        if (isSelected) {
            setPressedState()
        } else {
            setDefaultState()
        }
    }

    /**
     * DISABLE is set only by setDisableState, which runs when the button is disabled or when
     * setIconResourceWithState restyles a disabled button.
     */
    enum class PressState {
        PRESSED, DEFAULT, DISABLE
    }
}
