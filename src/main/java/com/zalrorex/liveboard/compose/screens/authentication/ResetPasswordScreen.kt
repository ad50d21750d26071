/*
 * Lays out the reset-password screen: a back button, a title, one email field, a submit button and
 * an optional result message. The screen keeps the typed email and its validation error itself.
 * Submitting from the button or from the keyboard's Done action runs the same check, and only a
 * valid email reaches the caller. The outcome of the request appears only through the message and
 * success flag that the caller passes back in.
 */
package com.zalrorex.liveboard.compose.screens.authentication

import android.util.Patterns
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.compose.AuthenticationBackButton
import com.zalrorex.liveboard.compose.AuthenticationTitle
import com.zalrorex.liveboard.compose.DevicePreviews
import com.zalrorex.liveboard.compose.authenticationItemWidth
import com.zalrorex.liveboard.compose.clearFocusOnGesture
import com.zalrorex.liveboard.compose.components.buttons.TextButton
import com.zalrorex.liveboard.compose.components.core.Text
import com.zalrorex.liveboard.compose.components.input.InputForm
import com.zalrorex.liveboard.compose.theme.AppTheme

/**
 * Phone and tablet previews with the defaults: no message and callbacks that do nothing.
 */
@DevicePreviews
@Composable
private fun ScreenPreview() {
    AppTheme { ResetPasswordScreen() }
}

/**
 * The email is checked here before onResetPasswordButtonClick gets it. resendEmailMessage is the
 * caller's answer to the last request: the server's message when isSuccessful, else its error.
 */
@Composable
fun ResetPasswordScreen(
    onBackButtonClick: () -> Unit = {},
    onResetPasswordButtonClick: (email: String) -> Unit = {},
    resendEmailMessage: String? = null,
    isSuccessful: Boolean = false,
) {
    // The email is copied here from the form's change callback, since InputForm holds its own text
    // and offers no other way to read it.
    var email by rememberSaveable { mutableStateOf("") }
    // A string resource id, or null when there is nothing to show. It uses plain remember, so
    // unlike the email it is not restored after a configuration change.
    var emailFormError by remember { mutableStateOf<Int?>(null) }

    // Validation order: an empty field gives the required-field error, then text that fails the
    // platform email pattern, such as ab, gives the invalid-email error. Only a match calls
    // onResetPasswordButtonClick.
    val onSubmit = {
        emailFormError = when {
            email.isEmpty() -> R.string.error_sign_in_up_required_field
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> R.string.error_sign_in_up_invalid_email
            else -> null
        }
        if (emailFormError == null) onResetPasswordButtonClick(email)
    }

    // clearFocusOnGesture makes a tap on empty space drop focus and hide the keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colorScheme.BG2)
            .padding(vertical = dimensionResource(R.dimen.auth_top_padding))
            .clearFocusOnGesture(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AuthenticationBackButton(
            onClick = onBackButtonClick,
            modifier = Modifier.align(Alignment.Start)
        )

        AuthenticationTitle(R.string.reset_password_title)

        // Typing clears the error at once, so an old error does not stay on screen while the
        // address is being corrected.
        InputForm(
            modifier = Modifier
                .authenticationItemWidth()
                .padding(top = 24.dp),
            placeholder = stringResource(R.string.email),
            errorMessage = emailFormError,
            onValueChange = {
                email = it
                emailFormError = null
            },
            leadingIcon = painterResource(R.drawable.ic_email_outline),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions { onSubmit() },
        )

        // The button and the keyboard's Done action share onSubmit, so both paths validate the
        // same way.
        TextButton(
            text = stringResource(R.string.reset_password_button),
            modifier = Modifier
                .authenticationItemWidth()
                .padding(top = dimensionResource(R.dimen.auth_button_margin_top)),
            onClick = onSubmit
        )

        // The colour tells the two answers apart: the success colour when isSuccessful, the error
        // colour otherwise.
        if (resendEmailMessage != null) {
            Text(
                text = resendEmailMessage,
                modifier = Modifier
                    .authenticationItemWidth()
                    .padding(top = 16.dp),
                color = if (isSuccessful) AppTheme.colorScheme.success.main else AppTheme.colorScheme.error.main,
                style = AppTheme.typography.P5,
                textAlign = TextAlign.Center,
            )
        }
    }
}
