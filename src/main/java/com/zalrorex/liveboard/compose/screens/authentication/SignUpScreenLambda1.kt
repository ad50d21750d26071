package com.zalrorex.liveboard.compose.screens.authentication

import androidx.compose.runtime.Composable

/**
 * Passes null for onViewDisposableClick, so no handler is supplied.
 */
internal val signUpScreenLambda1: @Composable () -> Unit = {
    SignUpScreen(
        onViewDisposableClick = null
    )
}
