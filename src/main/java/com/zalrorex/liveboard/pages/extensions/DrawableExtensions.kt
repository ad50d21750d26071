package com.zalrorex.liveboard.pages.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.annotation.AttrRes
import androidx.annotation.DimenRes
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.zalrorex.liveboard.util.getColorFromAttribute

/**
 * Any lookup failure, including the default id 0, yields 0 instead of throwing, so that corner
 * stays square.
 */
fun Context.getDimensionOrZero(@DimenRes id: Int): Float {
    return try {
        resources.getDimension(id)
    } catch (e: Exception) {
        0F
    }
}

/**
 * Applies a color filter to the [Drawable] using the given [colorFromAttribute] integer.
 *
 * Uses [BlendModeColorFilterCompat] to ensure compatibility across Android versions.
 * Only the source color is used for filtering, so the drawable's alpha is preserved.
 *
 * @param colorFromAttribute The ARGB color to apply as a filter.
 */
fun Drawable.setColorFilter(colorFromAttribute: Int) {
    // SRC_IN paints the colour only where the drawable is opaque, keeping its shape and alpha.
    colorFilter = BlendModeColorFilterCompat
        .createBlendModeColorFilterCompat(colorFromAttribute, BlendModeCompat.SRC_IN)
}

/**
 * Creates a [GradientDrawable] with rounded corners of equal size and a solid fill color.
 *
 * The fill color is resolved from a theme attribute,
 * and the corner radius is resolved from a dimension resource.
 *
 * @param fillColorAttr The attribute resource for the fill color.
 * @param radiusDimen The dimension resource for the uniform corner radius.
 * @return A [GradientDrawable] with evenly rounded corners and a resolved fill color.
 */
fun Context.createRoundedDrawable(
    @AttrRes fillColorAttr: Int,
    @DimenRes radiusDimen: Int
): GradientDrawable {
    val fillColor = getColorFromAttribute(fillColorAttr)
    return GradientDrawable().apply {
        // getDimension returns unrounded pixels, already scaled for density.
        cornerRadius = resources.getDimension(radiusDimen)
        setColor(fillColor)
    }
}

/**
 * Creates a [GradientDrawable] with individual rounded corners and a solid fill color.
 *
 * Each corner radius is optionally provided as a dimension resource.
 * The fill color is resolved from a theme attribute.
 *
 * @param fillColorAttr The attribute resource for the fill color.
 * @param topLeft Optional dimension resource for the top-left corner radius.
 * @param topRight Optional dimension resource for the top-right corner radius.
 * @param bottomLeft Optional dimension resource for the bottom-left corner radius.
 * @param bottomRight Optional dimension resource for the bottom-right corner radius.
 * @return A [GradientDrawable] with custom rounded corners and a resolved fill color.
 */
fun Context.createRoundedDrawable(
    @AttrRes fillColorAttr: Int,
    @DimenRes topLeft: Int = 0,
    @DimenRes topRight: Int = 0,
    @DimenRes bottomLeft: Int = 0,
    @DimenRes bottomRight: Int = 0
): GradientDrawable {
    // Two positional arguments pick the uniform overload, since Kotlin prefers the candidate that
    // needs no default values. Name topLeft and the others to reach this one.
    val fillColor = getColorFromAttribute(fillColorAttr)
    return GradientDrawable().apply {
        setConcreteCornerRadius(
            getDimensionOrZero(topLeft),
            getDimensionOrZero(topRight),
            getDimensionOrZero(bottomLeft),
            getDimensionOrZero(bottomRight)
        )
        setColor(fillColor)
    }
}

/**
 * Sets individual corner radii on a [GradientDrawable] using absolute float values (in pixels).
 *
 * Useful when corner radius values are already converted from dimension resources.
 *
 * @param topLeft Radius for the top-left corner.
 * @param topRight Radius for the top-right corner.
 * @param bottomLeft Radius for the bottom-left corner.
 * @param bottomRight Radius for the bottom-right corner.
 */
fun GradientDrawable.setConcreteCornerRadius(
    topLeft: Float = 0F,
    topRight: Float = 0F,
    bottomLeft: Float = 0F,
    bottomRight: Float = 0F
) {
    // cornerRadii takes an x and y radius per corner, clockwise from top-left, so bottomRight
    // comes before bottomLeft. Example: (4, 8, 0, 2) gives [4, 4, 8, 8, 2, 2, 0, 0].
    cornerRadii = floatArrayOf(
        topLeft, topLeft,
        topRight, topRight,
        bottomRight, bottomRight,
        bottomLeft, bottomLeft
    )
}
