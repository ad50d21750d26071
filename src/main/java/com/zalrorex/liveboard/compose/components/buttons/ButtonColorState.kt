/*
 * Holds one color for each button state and resolves which of them applies.
 */
package com.zalrorex.liveboard.compose.components.buttons

import androidx.compose.ui.graphics.Color

data class ButtonColorState(
    val default: Color = Color.Unspecified,
    val pressed: Color = Color.Unspecified,
    val disabled: Color = Color.Unspecified,
) {
    fun forState(
        isEnabled: Boolean,
        isPressed: Boolean,
    ): Color {
        return when {
            // Checked first, so a button that is disabled and also pressed still gets the disabled
            // color.
            !isEnabled -> disabled
            isPressed -> pressed
            else -> default
        }
    }
}
