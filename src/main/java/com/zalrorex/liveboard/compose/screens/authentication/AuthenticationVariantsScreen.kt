/*
 * Renders the screen where the user picks how to authenticate: a back button, a title and subtitle
 * chosen by the given AuthenticationType, Google and email buttons, and the terms text at the
 * bottom. It holds no state; each button only invokes the matching callback from the caller. Two
 * private extensions map the type to string resources, treating SignIn on its own and every other
 * type alike.
 */
package com.zalrorex.liveboard.compose.screens.authentication

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.compose.AuthenticationBackButton
import com.zalrorex.liveboard.compose.AuthenticationTitle
import com.zalrorex.liveboard.compose.AuthenticationTypeButton
import com.zalrorex.liveboard.compose.DevicePreviews
import com.zalrorex.liveboard.compose.TermsAndConditions
import com.zalrorex.liveboard.compose.authenticationItemWidth
import com.zalrorex.liveboard.compose.clearFocusOnGesture
import com.zalrorex.liveboard.compose.components.core.Text
import com.zalrorex.liveboard.compose.theme.AppTheme
import com.zalrorex.liveboard.pages.authentication.AuthenticationType

@DevicePreviews
@Composable
private fun ScreenPreview() = AppTheme {
    // SignUp.Tutor shows the else-branch title and subtitle.
    AuthenticationVariantsScreen(AuthenticationType.SignUp.Tutor)
}

/**
 * All three callbacks default to empty lambdas, so the preview can pass only the type.
 */
@Composable
fun AuthenticationVariantsScreen(
    authenticateType: AuthenticationType,
    onBackButtonClick: () -> Unit = {},
    onGoogleButtonClick: () -> Unit = {},
    onEmailButtonClick: () -> Unit = {},
) = Column(
    modifier = Modifier
        .fillMaxSize()
        .background(AppTheme.colorScheme.BG2)
        .padding(vertical = dimensionResource(R.dimen.auth_top_padding))
        .clearFocusOnGesture(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally
) {

    // The Column centres its children horizontally, so this align(Start) override is what keeps
    // the back button at the left edge.
    AuthenticationBackButton(
        onClick = onBackButtonClick,
        modifier = Modifier.align(Alignment.Start)
    )

    AuthenticationTitle(authenticateType.toTitleTextRes())

    Text(
        text = stringResource(authenticateType.toSubtitleTextRes()),
        style = AppTheme.typography.P4,
        modifier = Modifier
            .authenticationItemWidth()
            .padding(top = 12.dp)
    )

    AuthenticationTypeButton(
        text = stringResource(R.string.continue_with_google),
        painter = painterResource(R.drawable.ic_google_icon),
        onClick = onGoogleButtonClick,
        modifier = Modifier.padding(top = 24.dp)
    )

    AuthenticationTypeButton(
        text = stringResource(R.string.continue_with_email),
        painter = painterResource(R.drawable.ic_email_filled),
        onClick = onEmailButtonClick,
        modifier = Modifier.padding(top = dimensionResource(R.dimen.auth_item_vertical_padding)),
        tint = AppTheme.colorScheme.BG8
    )

    // With Arrangement.Top the items above stack from the top, and this weighted spacer takes all
    // remaining height, pushing TermsAndConditions to the bottom.
    Spacer(modifier = Modifier.weight(1f))

    TermsAndConditions()
}

@StringRes
private fun AuthenticationType.toTitleTextRes(): Int = when (this) {
    // Only SignIn gets R.string.log_in; any other type, including SignUp.Tutor, falls to the else
    // branch.
    AuthenticationType.SignIn -> R.string.log_in
    else -> R.string.continue_
}

@StringRes
private fun AuthenticationType.toSubtitleTextRes(): Int = when (this) {
    // A new sign-up variant would also receive the tutor subtitle unless it gets its own branch
    // here.
    AuthenticationType.SignIn -> R.string.sign_in_sub_title
    else -> R.string.sign_up_as_tutor_sub_title
}
