package com.zalrorex.liveboard.compose.theme.colors

import androidx.compose.ui.graphics.Color

/**
 * The colors the screens read through AppTheme.colorScheme: one palette per KeyColor, the
 * backgrounds (BG) and the text colors (T).
 */
@Suppress("PropertyName")
data class ColorScheme(
    val primary: PaletteColors = PaletteColors(Green500, Green100, Green600),
    val secondary: PaletteColors = PaletteColors(Navy300, Gray140, Navy700),
    val tertiary: PaletteColors = PaletteColors(Gray480, Gray100, Gray700),
    val success: PaletteColors = PaletteColors(Green500a, Green150a, Green650a),
    val error: PaletteColors = PaletteColors(Red500, Red100, Red600),
    val warning: PaletteColors = PaletteColors(Yellow500, Yellow100, Yellow600),
    val info: PaletteColors = PaletteColors(Blue500a, Blue150a, Blue700a),
    val premium: PaletteColors = PaletteColors(Orange500, Orange100, Orange600),
    val new: PaletteColors = PaletteColors(Red500a, Red150a, Red700a),
    val BG1: Color = Color.White,
    val BG2: Color = Gray50,
    val BG3: Color = Gray100,
    val BG8: Color = Navy300,
    val T3: Color = Gray160,
    val T7: Color = Gray480,
    val T8: Color = Navy700,
)
