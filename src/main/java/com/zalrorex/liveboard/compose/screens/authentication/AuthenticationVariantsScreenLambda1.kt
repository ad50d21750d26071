/*
 * Composable lambda that renders AuthenticationVariantsScreen with the type fixed to
 * AuthenticationType.SignIn, so every invocation shows the SignIn case.
 */
package com.zalrorex.liveboard.compose.screens.authentication

import androidx.compose.runtime.Composable
import com.zalrorex.liveboard.pages.authentication.AuthenticationType

internal val authenticationVariantsScreenLambda1: @Composable () -> Unit = {
    AuthenticationVariantsScreen(AuthenticationType.SignIn)
}
