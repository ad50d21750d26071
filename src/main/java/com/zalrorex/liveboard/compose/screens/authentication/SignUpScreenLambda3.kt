/*
 * Lazy-list item holding the first-name input of the sign-up form. It reads its error from
 * firstNameFormError and writes typed text to firstName.
 */
package com.zalrorex.liveboard.compose.screens.authentication

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.compose.authenticationItemWidth
import com.zalrorex.liveboard.compose.components.input.InputForm

/**
 * Uses the shared authentication item width with a fixed 24.dp top gap, while the last-name item
 * takes its gap from a dimension resource. Words capitalization and the Next IME action suit a
 * name field. Each edit sets firstNameFormError to null before storing the text, so the next
 * composition passes no errorMessage.
 */
internal val lambda_3: @Composable LazyItemScope.() -> Unit = {
    InputForm(
        modifier = Modifier.authenticationItemWidth().padding(top = 24.dp),
        placeholder = stringResource(id = R.string.first_name),
        leadingIcon = painterResource(id = R.drawable.ic_account_outline),
        errorMessage = firstNameFormError,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Words,
            imeAction = ImeAction.Next
        ),
        onValueChange = {
            firstNameFormError = null
            firstName = it
        },
    )
}
