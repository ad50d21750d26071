/*
 * Wraps a sample PasswordInputForm with a title, leading icon and placeholder in a no-argument
 * composable lambda, passing no trailing icon.
 */
package com.zalrorex.liveboard.compose.components.input

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.zalrorex.liveboard.R

val passwordInputFormLambda: @Composable () -> Unit = {
    PasswordInputForm(
        title = "Password",
        leadingIcon = painterResource(id = R.drawable.ic_lock_outline),
        placeholder = "Fill your password here",
    )
}
