/*
 * Lazy-list item holding the last-name input of the sign-up form. It reads its error from
 * lastNameFormError and writes typed text to lastName, in the same way as the first-name item.
 */
package com.zalrorex.liveboard.compose.screens.authentication

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.compose.authenticationItemWidth
import com.zalrorex.liveboard.compose.components.input.InputForm

/**
 * The top gap comes from the auth_item_vertical_padding dimension rather than a literal dp value.
 * Words capitalization and the Next IME action match the first-name field. Each edit sets
 * lastNameFormError to null before storing the text in lastName, so a shown error disappears on
 * the next composition.
 */
internal val lambda_4: @Composable LazyItemScope.() -> Unit = {
    InputForm(
        modifier = Modifier.authenticationItemWidth()
            .padding(top = dimensionResource(id = R.dimen.auth_item_vertical_padding)),
        placeholder = stringResource(id = R.string.last_name),
        leadingIcon = painterResource(id = R.drawable.ic_account_outline),
        errorMessage = lastNameFormError,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Words,
            imeAction = ImeAction.Next
        ),
        onValueChange = {
            lastNameFormError = null
            lastName = it
        },
    )
}
