/*
 * Groups the state-dependent colors for a button's container, stroke and content, each resolved on
 * its own through ButtonColorState.
 */
package com.zalrorex.liveboard.compose.components.buttons

data class ButtonColors(
    val containerColor: ButtonColorState,
    val strokeColor: ButtonColorState,
    val contentColor: ButtonColorState,
) {
    companion object {
        // A fresh instance with every color left unspecified
        val default: ButtonColors
            get() {
                // Built anew on every read, so two reads give equal but distinct instances.
                return ButtonColors(
                    containerColor = ButtonColorState(),
                    strokeColor = ButtonColorState(),
                    contentColor = ButtonColorState()
                )
            }
    }
}
