package com.zalrorex.liveboard.compose.screens.authentication

import androidx.compose.runtime.Composable

/**
 * Supplies no handlers, so the screen's defaults apply.
 */
internal val signUpScreenLambda1: @Composable () -> Unit = {
    SignUpScreen()
}
