/*
 * Composable lambda that renders JoinSessionScreen, passing no arguments to it.
 */
package com.zalrorex.liveboard.compose.screens.authentication

import androidx.compose.runtime.Composable

internal val joinSessionScreenLambda1: @Composable () -> Unit = {
    JoinSessionScreen()
}
