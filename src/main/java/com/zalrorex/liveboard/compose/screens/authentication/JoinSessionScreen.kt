/*
 * Renders the join-session form: an optional back button, a title, a name field, a Join button and
 * a description line with a sign-up link. Typing stores the text in nameInput and clears any
 * error. Join or any keyboard action sends nameInput through the private validation helper. The
 * helper either returns an error string resource, shown under the field, or passes the trimmed
 * name to the caller's onJoinButtonClick. Focus goes to the name field once, when the screen first
 * appears.
 */
package com.zalrorex.liveboard.compose.screens.authentication

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalrorex.liveboard.compose.AnnotatedPart
import com.zalrorex.liveboard.compose.buildAnnotatedString
import com.zalrorex.liveboard.compose.AuthenticationBackButton
import com.zalrorex.liveboard.compose.AuthenticationTitle
import com.zalrorex.liveboard.compose.authenticationItemWidth
import com.zalrorex.liveboard.compose.clearFocusOnGesture
import com.zalrorex.liveboard.compose.DevicePreviews
import com.zalrorex.liveboard.compose.components.buttons.TextButton
import com.zalrorex.liveboard.compose.components.core.ClickableText
import com.zalrorex.liveboard.compose.components.input.InputForm
import com.zalrorex.liveboard.compose.theme.AppTheme
import com.zalrorex.liveboard.pages.fragments.JoinSessionFragment
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.R

@Composable
fun JoinSessionScreen(
    isBackButtonVisible: Boolean = true,
    onBackButtonClick: () -> Unit = {},
    onJoinButtonClick: (name: String) -> Unit = {},
    onSignUpClick: () -> Unit = {},
) {
    val nameFocus = remember { FocusRequester() }
    // Saved like the field's own text, so both come back together (rotation, return from the back
    // stack) and a new screen starts empty.
    var nameInput by rememberSaveable { mutableStateOf("") }
    // Held with remember, not rememberSaveable, so a shown error clears on configuration change
    // while the typed name is kept.
    var nameFormError by remember { mutableStateOf<Int?>(null) }

    // Keyed on Unit, so this runs once when the screen enters composition and is not repeated on
    // recomposition. By the time it runs, nameFocus is attached to the field through the
    // focusRequester modifier below.
    LaunchedEffect(Unit) {
        nameFocus.requestFocus()
    }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colorScheme.BG2)
            .padding(
                vertical = dimensionResource(R.dimen.auth_top_padding)
            )
            .clearFocusOnGesture()
    ) {
        // The Column centres its children, so the back button overrides that and sits at the start
        // edge.
        if (isBackButtonVisible)
            AuthenticationBackButton(
                modifier = Modifier
                    .align(Alignment.Start),
                onClick = onBackButtonClick
            )
        AuthenticationTitle(R.string.join_session)
        // Every keyboard action, not just Done, tries to join. Each attempt writes the helper's
        // result back into nameFormError, so a successful join also resets the error to null.
        InputForm(
            modifier = Modifier
                .authenticationItemWidth()
                .focusRequester(nameFocus)
                .padding(top = 32.dp),
            placeholder = stringResource(R.string.join_session_enter_name),
            errorMessage = nameFormError,
            keyboardActions = KeyboardActions(onAny = {
                nameFormError = onJoinButtonClick(nameInput, onJoinButtonClick)
            }),
            leadingIcon = painterResource(R.drawable.ic_email_outline),
            onValueChange = { newValue ->
                nameInput = newValue
                nameFormError = null
            },
        )
        TextButton(
            text = stringResource(R.string.button_join),
            onClick = { nameFormError = onJoinButtonClick(nameInput, onJoinButtonClick) },
            modifier = Modifier
                .authenticationItemWidth()
                .padding(top = dimensionResource(R.dimen.auth_button_margin_top))
        )
        // The same AnnotatedString instance is displayed and queried in onClick, so tap offsets
        // index into exactly the text on screen.
        val description = joinSessionDescriptionText()
        ClickableText(
            text = description,
            modifier = Modifier
                .authenticationItemWidth()
                .padding(top = 32.dp),
            color = AppTheme.colorScheme.T7,
            style = AppTheme.typography.P5,
            textAlign = TextAlign.Center,
            onClick = { offset ->
                description.getStringAnnotations(
                    tag = "Clickable",
                    start = offset,
                    end = offset
                ).firstOrNull()?.let { onSignUpClick() }
            }
        )
    }
}

/**
 * Builds the description with the sign_up text coloured in the theme's primary colour. It is
 * composable only because it reads string resources and theme colours.
 */
@Composable
private fun joinSessionDescriptionText() =
    buildAnnotatedString(
        text = stringResource(R.string.join_session_description),
        annotatedParts = listOf(
            AnnotatedPart(
                text = stringResource(R.string.sign_up),
                color = AppTheme.colorScheme.primary.main,
            )
        )
    )

/**
 * The Join button and the keyboard action both call this with the screen's name and callback, which
 * shares its name. It validates before calling back, so a blank name never reaches the callback;
 * it returns the error to show, or null once the name is passed on.
 */
private fun onJoinButtonClick(nameInput: String, action: (name: String) -> Unit): Int? {
    // Logged on every attempt, including blank ones, because logging happens before validation.
    LogUtils.log("Join session clicked", JoinSessionFragment::class)
    // isBlank treats "" and "   " alike and returns the error. For "  Ann ", validation passes and
    // the callback receives "Ann".
    if (nameInput.isBlank()) {
        return R.string.error_name_empty
    }
    action(nameInput.trim())
    return null
}

//region Preview

@DevicePreviews
@Composable
private fun ScreenPreview() {
    // Uses the defaults, so the preview shows the back button and every callback is a no-op.
    AppTheme { JoinSessionScreen() }
}

//endregion Preview
