/*
 * Holds one color for each input state, all defaulting to Color.Unspecified, so a caller sets only
 * the states it needs.
 */
package com.zalrorex.liveboard.compose.components.input

import androidx.compose.ui.graphics.Color

data class InputFormColorState(
    val disabled: Color = Color.Unspecified,
    val empty: Color = Color.Unspecified,
    val focused: Color = Color.Unspecified,
    val active: Color = Color.Unspecified,
    val success: Color = Color.Unspecified,
    val error: Color = Color.Unspecified,
)
