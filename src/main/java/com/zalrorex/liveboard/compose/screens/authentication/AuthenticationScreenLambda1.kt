/*
 * Composable lambda that renders AuthenticationScreen, passing no arguments to it.
 */
package com.zalrorex.liveboard.compose.screens.authentication

import androidx.compose.runtime.Composable

internal val authenticationScreenLambda1: @Composable () -> Unit = {
    AuthenticationScreen()
}
