/*
 * Extension helpers that resolve theme color attributes and dimensions, then apply them to views
 * as GradientDrawable fills, strokes, corner radii or icon tints. Color schemes come from a new
 * ColorGradations on every call, looked up by enum constant or by an integer read from a
 * TypedArray and matched against each key's type. The ConstraintLayout stroke helpers only change
 * an existing GradientDrawable background, so a background must be set first or they do nothing.
 */
@file:JvmName("ColorGradationsKt")

package com.zalrorex.liveboard.util

import android.content.Context
import android.content.res.TypedArray
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.DimenRes
import androidx.constraintlayout.widget.ConstraintLayout

@ColorInt
fun Context.getColorFromAttribute(
    @AttrRes attrColor: Int,
    typedValue: TypedValue = TypedValue(), resolveRefs: Boolean = true
): Int {
    // A caller can pass one typedValue to reuse it across calls. With resolveRefs true, references
    // are followed so that data holds the final color rather than a reference id.
    theme.resolveAttribute(attrColor, typedValue, resolveRefs)
    return typedValue.data
}

fun Context.getColorScheme(colorType: EnumTypes): ColorScheme {
    return ColorGradations(this).colors[colorType] ?: ColorScheme()
}

fun TypedArray.getCurrentColorScheme(context: Context, styleable: Int): ColorScheme {
    // A missing attribute reads as 0, so it selects the key whose type is 0, if any. The Default
    // variant below reads -1 instead.
    val typeInt = this.getInt(styleable, 0)
    return ColorGradations(context).colors.entries.find { it.key.type == typeInt }?.value ?: ColorScheme()
}

fun TypedArray.getCurrentColorSchemeDefault(context: Context, styleable: Int): ColorScheme {
    val typeInt = this.getInt(styleable, -1)
    return ColorGradations(context).colors.entries.find { it.key.type == typeInt }?.value ?: ColorScheme()
}

fun Context.getDimenValue(@DimenRes dimId: Int): Int {
    return this.resources.getDimension(dimId).toInt()
}

fun GradientDrawable.setConcreteCornerRadius(
    topLeft: Float,
    topRight: Float,
    bottomLeft: Float,
    bottomRight: Float,
) {
    // cornerRadii expects x/y pairs clockwise from top-left, so bottomRight comes before
    // bottomLeft here. Each corner repeats one value, giving a circular arc.
    val radii = floatArrayOf(
        topLeft, topLeft,
        topRight, topRight,
        bottomRight, bottomRight,
        bottomLeft, bottomLeft,
    )
    this.cornerRadii = radii
}

fun View.setViewBackground(
    @AttrRes fillColorAttr: Int?,
    @AttrRes strokeColorAttr: Int?,
    strokeWidthDimen: Int,
) {
    val drawable = GradientDrawable()
    fillColorAttr?.also { color ->
        drawable.setColor(context.getColorFromAttribute(color))
    }
    strokeColorAttr?.also { stroke ->
        val strokeWidth = context.getDimenValue(strokeWidthDimen)
        val strokeColor = context.getColorFromAttribute(stroke)
        drawable.setStroke(strokeWidth, strokeColor)
    }
    background = drawable
}

fun ConstraintLayout.setStrokeByAttr(
    @AttrRes strokeColorAttr: Int,
    strokeWidth: Int,
) {
    setStroke(context.getColorFromAttribute(strokeColorAttr), strokeWidth)
}

fun ConstraintLayout.setStroke(color: Int, strokeWidth: Int) {
    (background as? GradientDrawable)?.apply {
        // GradientDrawable takes the width first, the reverse of this function's parameter order.
        setStroke(strokeWidth, color)
    }
}

fun ConstraintLayout.setStrokeDash(color: Int, strokeWidth: Int, dashWidth: Float, dashGap: Float
) {
    (background as? GradientDrawable)?.apply {
        setStroke(strokeWidth, color, dashWidth, dashGap)
    }
}

fun View.setBackgroundByAttr(
    @AttrRes fillColorAttr: Int?,
    radiusDimen: Int?,
) {
    fillColorAttr?.also { color ->
        background = GradientDrawable().apply {
            radiusDimen?.also { cornerRadius = resources.getDimension(it) }
            setColor(context.getColorFromAttribute(color))
        }
    }
}

fun ImageView.setIconColor(color: Int) {
    // SRC_IN keeps the icon's alpha and replaces the color of every visible pixel with color.
    setColorFilter(color, PorterDuff.Mode.SRC_IN)
}

fun View.setBackgroundByScheme(
    @AttrRes schemeColor: Int?,
    radiusDimen: Int?,
) {
    if (schemeColor == null) return
    val gradient = GradientDrawable().apply {
        radiusDimen?.also { cornerRadius = resources.getDimension(it) }
        setColor(schemeColor)
    }

    background = gradient
}
