/*
 * Maps each background type to its label string and icon drawable resource. JvmName makes Java
 * callers see these functions as static methods of PageBackgroundTypeKt.
 */
@file:JvmName("PageBackgroundTypeKt")

package com.zalrorex.liveboard.drawing

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zalrorex.liveboard.R

@StringRes
fun PageBackgroundType.toStringResource(): Int {
    // Both whens are exhaustive and have no else, so a new enum constant has to be added to each
    // of them before the code compiles.
    return when(this) {
        PageBackgroundType.GRID -> R.string.select_grid_label_grid
        PageBackgroundType.DOT -> R.string.select_grid_label_dots
        PageBackgroundType.LINE -> R.string.select_grid_label_rows
        PageBackgroundType.NONE -> R.string.select_grid_label_none
    }
}

@DrawableRes
fun PageBackgroundType.toDrawableResource(): Int {
    return when(this) {
        PageBackgroundType.GRID -> R.drawable.ic_grid_mode
        PageBackgroundType.DOT -> R.drawable.ic_dot_mode
        PageBackgroundType.LINE -> R.drawable.ic_row_mode
        PageBackgroundType.NONE -> R.drawable.ic_none_mode
    }
}
