/*
 * Composable lambda that renders SignInScreen with new email and password error flows, each
 * holding null at the start.
 */
package com.zalrorex.liveboard.compose.screens.authentication

import androidx.compose.runtime.Composable
import kotlinx.coroutines.flow.MutableStateFlow

internal val signInScreenLambda1: @Composable () -> Unit = {
    SignInScreen(
        emailFormError = MutableStateFlow(null),
        passwordFormError = MutableStateFlow(null)
    )
}
