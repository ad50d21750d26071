@file:JvmName("PageEntityKt")

package com.zalrorex.liveboard.persistence.room.entity

import android.graphics.Color

// Prefers the explicit color string; a missing or transparent background falls back to white.
fun PageEntity.getUsedColor(): Int {
    return if (!color.isNullOrEmpty()) {
        // parseColor throws IllegalArgumentException when the string is not a recognised color.
        Color.parseColor(color)
    } else if (backgroundColor == null || backgroundColor == Color.TRANSPARENT) {
        Color.WHITE
    } else {
        backgroundColor ?: Color.WHITE
    }
}
