/*
 * Shows a sign-in form that keeps the typed email and password in local Compose state and reports
 * them to the caller only through callbacks. Error values for each field come from outside in two
 * MutableStateFlows of nullable Int, which the screen collects as state and passes to its field.
 * Editing a field writes null back to that field's flow, so an error shown after a failed attempt
 * goes away on the first keystroke. The log-in button and the password field's keyboard action
 * both send the current email and password to the same callback.
 */
package com.zalrorex.liveboard.compose.screens.authentication

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.compose.AuthenticationBackButton
import com.zalrorex.liveboard.compose.AuthenticationTitle
import com.zalrorex.liveboard.compose.DevicePreviews
import com.zalrorex.liveboard.compose.authenticationItemWidth
import com.zalrorex.liveboard.compose.clearFocusOnGesture
import com.zalrorex.liveboard.compose.components.buttons.ButtonType
import com.zalrorex.liveboard.compose.components.buttons.TextButton
import com.zalrorex.liveboard.compose.components.input.InputForm
import com.zalrorex.liveboard.compose.components.input.PasswordInputForm
import com.zalrorex.liveboard.compose.theme.AppTheme
import kotlinx.coroutines.flow.MutableStateFlow

@DevicePreviews
@Composable
private fun ScreenPreview() {
    AppTheme {
    }
}

/**
 * Both error flows are read and written here. The caller sets a non-null Int to raise an error,
 * and this screen resets it to null whenever the matching field changes.
 */
@Composable
fun SignInScreen(
    onBackButtonClick: () -> Unit = {},
    onLoginButtonClick: (email: String, password: String) -> Unit = { _, _ -> },
    onForgotPasswordClick: () -> Unit = {},
    emailFormError: MutableStateFlow<Int?>,
    passwordFormError: MutableStateFlow<Int?>
) {
    val emailErrorValue by emailFormError.collectAsState()
    val passwordErrorValue by passwordFormError.collectAsState()
    // The field text starts empty and is not hoisted. The caller sees it only when
    // onLoginButtonClick passes it out.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colorScheme.BG2)
            .padding(vertical = dimensionResource(R.dimen.auth_top_padding))
            .clearFocusOnGesture(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // align(Alignment.Start) overrides the column's centred horizontal alignment, for the back
        // button only.
        AuthenticationBackButton(
            onClick = onBackButtonClick,
            modifier = Modifier
                .align(Alignment.Start)
        )

        AuthenticationTitle(R.string.sign_in_email_title)

        InputForm(
            modifier = Modifier
                .authenticationItemWidth()
                .padding(top = 24.dp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            onValueChange = {
                email = it
                emailFormError.value = null
            },
            placeholder = stringResource(R.string.email),
            errorMessage = emailErrorValue,
            leadingIcon = painterResource(R.drawable.ic_email_outline)
        )

        PasswordInputForm(
            modifier = Modifier
                .authenticationItemWidth()
                .padding(top = dimensionResource(R.dimen.auth_item_vertical_padding)),
            onValueChange = {
                password = it
                passwordFormError.value = null
            },
            placeholder = stringResource(R.string.password),
            keyboardActions = KeyboardActions { onLoginButtonClick(email, password) },
            errorMessage = passwordErrorValue,
            leadingIcon = painterResource(R.drawable.ic_lock_outline)
        )

        TextButton(
            text = stringResource(R.string.log_in),
            modifier = Modifier
                .authenticationItemWidth()
                .padding(top = dimensionResource(R.dimen.auth_button_margin_top)),
            onClick = { onLoginButtonClick(email, password) }
        )

        // ButtonType.TEXT sets this secondary action apart from the log-in button, which uses
        // TextButton's default type.
        TextButton(
            text = stringResource(R.string.sign_in_fragment_button_forgot_password),
            modifier = Modifier
                .authenticationItemWidth()
                .padding(top = 8.dp),
            type = ButtonType.TEXT,
            onClick = onForgotPasswordClick
        )
    }
}
