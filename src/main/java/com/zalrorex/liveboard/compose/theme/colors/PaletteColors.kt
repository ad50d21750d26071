/*
 * Resolves a KeyColor to its main, light and dark colors by reading the matching entry of the
 * current AppTheme color scheme, returned together as one PaletteColors value.
 */
package com.zalrorex.liveboard.compose.theme.colors

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.zalrorex.liveboard.compose.theme.AppTheme
import com.zalrorex.liveboard.compose.theme.attributes.KeyColor

@Composable
fun KeyColor.paletteColors(): PaletteColors {
    // With no else branch, this when compiles only while it covers every KeyColor case, so a new
    // key color needs its own branch here.
    return when (this) {
        KeyColor.PRIMARY -> AppTheme.colorScheme.primary
        KeyColor.SECONDARY -> AppTheme.colorScheme.secondary
        KeyColor.TERTIARY -> AppTheme.colorScheme.tertiary
        KeyColor.SUCCESS -> AppTheme.colorScheme.success
        KeyColor.ERROR -> AppTheme.colorScheme.error
        KeyColor.WARNING -> AppTheme.colorScheme.warning
        KeyColor.INFO -> AppTheme.colorScheme.info
        KeyColor.PREMIUM -> AppTheme.colorScheme.premium
        KeyColor.COLOR_NEW -> AppTheme.colorScheme.new
    }
}

/**
 * One key color: main for fills, strokes and text, light for soft backgrounds, dark when pressed.
 */
data class PaletteColors(
    val main: Color,
    val light: Color,
    val dark: Color,
)
