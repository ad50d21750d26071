package com.zalrorex.liveboard.compose.screens.authentication

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.toUpperCase
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.rememberLottieComposition
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.compose.DevicePreviews
import com.zalrorex.liveboard.compose.authenticationItemWidth
import com.zalrorex.liveboard.compose.clearFocusOnGesture
import com.zalrorex.liveboard.compose.components.buttons.ButtonType
import com.zalrorex.liveboard.compose.components.buttons.TextButton
import com.zalrorex.liveboard.compose.components.core.Divider
import com.zalrorex.liveboard.compose.components.core.Text
import com.zalrorex.liveboard.compose.components.input.InputForm
import com.zalrorex.liveboard.compose.theme.AppTheme
import com.zalrorex.liveboard.compose.theme.navigationBarHeight
import com.zalrorex.liveboard.compose.theme.attributes.Size
import com.zalrorex.liveboard.pages.authentication.AuthenticationViewModel

/**
 * Preview wraps the screen in AppTheme because every colour and text style below is read from
 * AppTheme, and it lets viewModel() resolve the default model.
 */
@DevicePreviews
@Composable
private fun ScreenPreview() {
     AppTheme {
        AuthenticationScreen()
    }
}

/**
 * With the default argument, viewModel() returns the instance scoped to the nearest
 * ViewModelStoreOwner, so recompositions reuse one model; callers may pass their own instance
 * instead.
 */
@Composable
fun AuthenticationScreen(
    model: AuthenticationViewModel = viewModel()
) {
    // Each new value emitted by inputFormError recomposes this function and hands the message to
    // InputForm.
    val errorMessage by model.inputFormError.collectAsState()

    // The footer panel has no weight and Header is weighted, so the column measures the footer
    // first and gives all remaining height to the header; the footer therefore sits at the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colorScheme.BG3)
            .clearFocusOnGesture()
        ,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // Header
        Header()

        // Footer
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(AppTheme.colorScheme.BG1)
                .padding(top = 24.dp, bottom = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Slogan
            Text(
                text = stringResource(id = R.string.sign_up_fragment_slogan),
                style = AppTheme.typography.H4,
                color = AppTheme.colorScheme.T8,
            )

            //Join layout
            Row(
                modifier = Modifier
                    .authenticationItemWidth()
                    .padding(top = 24.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) lets the field fill whatever row width the Join button leaves. The
                // keyboard's Done action calls onJoinButtonClick, the same method as the button,
                // so pressing Done and tapping Join take one path.
                InputForm(
                    modifier = Modifier.weight(1f),
                    size = Size.S,
                    maxLines = 5,
                    onValueChange = model::onSessionCodeChange,
                    errorMessage = errorMessage,
                    keyboardActions = KeyboardActions { model.onJoinButtonClick() },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Done
                    ),
                    placeholder = stringResource(id = R.string.enter_session_hint_text)
                )
                // Unweighted children of a Row are measured first, so the button keeps its natural
                // width and the field shrinks around it.
                TextButton(
                    text = stringResource(id = R.string.button_join),
                    modifier = Modifier.padding(start = 8.dp),
                    size = Size.S,
                    onClick = { model.onJoinButtonClick() }
                )
            }

            // Separates the join row from the account actions with a labelled rule.
            SignInUpDivider()

            // Sign Up button
            TextButton(
                text = stringResource(id = R.string.sign_up),
                modifier = Modifier.authenticationItemWidth().padding(top = 24.dp),
                type = ButtonType.OUTLINE,
                onClick = { model.onSignUpButtonClick() }
            )

            // Already have an account?
            Row(
                modifier = Modifier
                    .padding(top = 16.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(id = R.string.already_have_an_account_msg),
                    style = AppTheme.typography.P4,
                    color = AppTheme.colorScheme.T7,
                )
                // A text-style button placed 2dp after the prompt, so the pair reads as one
                // centred line.
                TextButton(
                    modifier = Modifier.padding(start = 2.dp),
                    text = stringResource(id = R.string.log_in),
                    size = Size.S,
                    type = ButtonType.TEXT,
                    onClick = { model.onLoginButtonClick() }
                )
            }

            // Shares the footer panel's centred alignment and closes the panel.
            Footer()
        }
    }
}

/**
 * Declared on ColumnScope so it can call weight(1f) on its own root and take the parent column's
 * spare height.
 */
@Composable
private fun ColumnScope.Header()  {
    // rememberLottieComposition parses the asset asynchronously. Until parsing finishes the
    // delegated value is null and LottieAnimation draws nothing for it.
    val headerComposition by rememberLottieComposition(
        LottieCompositionSpec.Asset("json-animation/login_header.json")
    )
    // The board animation runs with iterations set to Int.MAX_VALUE, so it keeps looping. The
    // header animation keeps the default iteration count.
    val bodyComposition by rememberLottieComposition(
        LottieCompositionSpec.Asset("json-animation/login_board.json")
    )

    // Inside the header, the board animation is weighted too, so it stretches to fill whatever
    // height the fixed-width header animation leaves.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .padding(top = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // Header
        LottieAnimation(
            composition = headerComposition,
            modifier = Modifier
                .authenticationItemWidth()
                .padding(10.dp),
            contentScale = ContentScale.Crop
        )

        // Animation Board
        LottieAnimation(
            composition = bodyComposition,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentScale = ContentScale.Fit,
            iterations = Int.MAX_VALUE
        )
    }
}

@Composable
private fun SignInUpDivider() {
    Row(
        modifier = Modifier
            .authenticationItemWidth()
            .padding(top = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both rules get equal weight, so they split the width left after the label equally and
        // the label stays centred.
        Divider(
            modifier = Modifier.weight(1f)
        )
        // The label is uppercased with the current locale, so case rules follow the device
        // language.
        Text(
            text = stringResource(
                id = R.string.or
            ).toUpperCase(Locale.current),
            style = AppTheme.typography.P5,
            color = AppTheme.colorScheme.T7,
            modifier = Modifier.padding(horizontal = 10.dp)
        )
        Divider(
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun Footer() {
    Text(
        modifier = Modifier.padding(
            bottom = navigationBarHeight
        ),
        text = stringResource(id = R.string.copyright),
        style = AppTheme.typography.P5,
        color = AppTheme.colorScheme.T7
    )
}
