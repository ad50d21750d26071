/*
 * Draws a sign-up form in Compose whose field values and error message ids live in file-level
 * snapshot state, so every composable here reads and writes the same values. Each input writes its
 * text into that state and clears its own error as the user types. The sign-up button and any
 * keyboard action on the password field both run validateInputForms. It checks the fields in a
 * fixed order and either stores one error id for the form to show or hands all four values to the
 * caller's callback. The email error can also come from the caller and is copied in on each
 * composition.
 */
package com.zalrorex.liveboard.compose.screens.authentication

import android.util.Patterns
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.compose.AuthenticationBackButton
import com.zalrorex.liveboard.compose.DevicePreviews
import com.zalrorex.liveboard.compose.authenticationItemWidth
import com.zalrorex.liveboard.compose.clearFocusOnGesture
import com.zalrorex.liveboard.compose.components.buttons.TextButton
import com.zalrorex.liveboard.compose.components.input.InputForm
import com.zalrorex.liveboard.compose.components.input.PasswordInputForm
import com.zalrorex.liveboard.compose.theme.AppTheme
import com.zalrorex.liveboard.domain.usecase.validation.PasswordValidator
import com.zalrorex.liveboard.domain.usecase.validation.toStringResource
import com.zalrorex.liveboard.pages.authentication.SignUpFragment
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.LogUtils

/**
 * Top-level state outlives the screen and is shared by every SignUpScreen instance; composables
 * that read it recompose when it changes. Error values are string resource ids, and null means no
 * error is shown.
 */
internal var firstNameFormError: Int? by mutableStateOf(null)
internal var lastNameFormError: Int? by mutableStateOf(null)
private var _emailFormError: Int? by mutableStateOf(null)
private var passwordFormError: Int? by mutableStateOf(null)
internal var firstName: String by mutableStateOf("")
internal var lastName: String by mutableStateOf("")
private var email: String by mutableStateOf("")
private var password: String by mutableStateOf("")

@Composable
fun SignUpScreen(
    onBackButtonClick: () -> Unit = {},
    onSignInButtonClick: (firstName: String, lastName: String, email: String, password: String) -> Unit = { _, _, _, _ -> },
    emailFormError: Int? = null
) {
    // Runs on every recomposition, so whatever the caller passes, including null, replaces the
    // email error held in state at that point.
    _emailFormError = emailFormError

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colorScheme.BG2)
            .clearFocusOnGesture(),
        horizontalAlignment = Alignment.CenterHorizontally,
        contentPadding = PaddingValues(vertical = dimensionResource(id = R.dimen.auth_top_padding))
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                AuthenticationBackButton(onBackButtonClick)
            }
        }
        item(content = lambda_2)
        item(content = lambda_3)
        item(content = lambda_4)
        item {
            InputForm(
                modifier = Modifier
                    .authenticationItemWidth()
                    .padding(top = dimensionResource(id = R.dimen.auth_item_vertical_padding)),
                errorMessage = _emailFormError,
                onValueChange = {
                    email = it
                    _emailFormError = null
                },
                placeholder = stringResource(id = R.string.email),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                leadingIcon = painterResource(id = R.drawable.ic_email_outline)
            )
        }
        item {
            PasswordInputForm(
                modifier = Modifier
                    .authenticationItemWidth()
                    .padding(top = dimensionResource(id = R.dimen.auth_item_vertical_padding)),
                errorMessage = passwordFormError,
                onValueChange = {
                    password = it
                    passwordFormError = null
                },
                placeholder = stringResource(id = R.string.password),
                keyboardActions = KeyboardActions(onAny = {
                    validateInputForms(onSignInButtonClick)
                }),
                leadingIcon = painterResource(id = R.drawable.ic_lock_outline)
            )
        }
        item {
            TextButton(
                text = stringResource(id = R.string.sign_up),
                onClick = { validateInputForms(onSignInButtonClick) },
                modifier = Modifier
                    .authenticationItemWidth()
                    .padding(top = dimensionResource(id = R.dimen.auth_button_margin_top))
            )
        }
        item(content = lambda_5)
    }
}

@Composable
@DevicePreviews
private fun ScreenPreview() {
    AppTheme {
        SignUpScreen()
    }
}

/**
 * Sets at most one error per call, the first failing check in field order; for example, firstName
 * "Ann" with lastName "" sets only lastNameFormError and does not call the callback. Logging and
 * the analytics event happen on every attempt, whether or not validation passes.
 */
private fun validateInputForms(onSignInButtonClick: (String, String, String, String) -> Unit) {
    val message = R.string.error_sign_in_up_required_field
    LogUtils.log("Sign up clicked", SignUpFragment::class)
    AnalyticsUtils.logEvent("sign_up")
    // The password is checked before the if chain even when an earlier field fails, but its result
    // is only used once names and email are valid.
    val passwordError = PasswordValidator().validatePassword(password)
    if (firstName.isEmpty()) {
        firstNameFormError = message
    } else if (lastName.isEmpty()) {
        lastNameFormError = message
    } else if (email.isEmpty()) {
        _emailFormError = message
    } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
        _emailFormError = R.string.error_sign_in_up_invalid_email
    } else if (passwordError != null) {
        // A non-null result from the validator is turned into a string id so the password field
        // can display it like the other errors.
        passwordFormError = passwordError.toStringResource()
    } else {
        onSignInButtonClick(firstName, lastName, email, password)
    }
}
