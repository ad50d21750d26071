/*
 * Wraps a sample email InputForm, with title, placeholder, leading and trailing icons, in a
 * composable lambda that takes no arguments.
 */
package com.zalrorex.liveboard.compose.components.input

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.zalrorex.liveboard.R

/**
 * painterResource is called inside the lambda because it may only run during composition.
 */
val inputFormLambda: @Composable () -> Unit = {
    InputForm(
        title = "Email",
        leadingIcon = painterResource(id = R.drawable.ic_email_outline),
        trailingIcon = painterResource(id = R.drawable.ic_send),
        placeholder = "Fill your email here",
    )
}
