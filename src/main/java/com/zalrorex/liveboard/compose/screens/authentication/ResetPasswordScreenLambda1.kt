/*
 * Composable lambda that renders ResetPasswordScreen, passing no arguments to it.
 */
package com.zalrorex.liveboard.compose.screens.authentication

import androidx.compose.runtime.Composable

internal val resetPasswordScreenLambda1: @Composable () -> Unit = {
    ResetPasswordScreen()
}
