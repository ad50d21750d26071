/*
 * Builds the shared pieces of the authentication screens in Compose: an outlined button for one
 * authentication choice, a headline, a circular back button, and a centred terms-and-privacy
 * notice with two linked spans. The button, title and notice each start from
 * authenticationItemWidth. On tablets they share a fixed 400 dp column, and on phones they fill
 * the width with 24 dp side padding. Callers supply click handlers and optional modifiers, and the
 * back button only adds its own 24 dp padding.
 */
package com.zalrorex.liveboard.compose

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.compose.components.buttons.Button
import com.zalrorex.liveboard.compose.components.buttons.ButtonType
import com.zalrorex.liveboard.compose.components.buttons.IconButton
import com.zalrorex.liveboard.compose.components.core.ClickableText
import com.zalrorex.liveboard.compose.components.core.Icon
import com.zalrorex.liveboard.compose.components.core.Text
import com.zalrorex.liveboard.compose.theme.AppTheme
import com.zalrorex.liveboard.compose.theme.localTextStyle
import com.zalrorex.liveboard.compose.theme.navigationBarHeight
import com.zalrorex.liveboard.compose.theme.attributes.CornerType
import com.zalrorex.liveboard.compose.theme.attributes.KeyColor
import com.zalrorex.liveboard.compose.theme.attributes.Size

/**
 * Large outlined info-coloured button; painter and text are required, and tint defaults to
 * Unspecified.
 */
@Composable
fun AuthenticationTypeButton(
    text: String,
    modifier: Modifier = Modifier,
    tint: Color = Color.Unspecified,
    painter: Painter,
    onClick: () -> Unit,
) {
    // The shared width comes first and the caller's modifier is chained after it, so a later width
    // from the caller is held within the shared width.
    Button(
        onClick = onClick,
        modifier = Modifier
            .authenticationItemWidth()
            .then(modifier),
        size = Size.L,
        color = KeyColor.INFO,
        type = ButtonType.OUTLINE,
        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 13.dp),
    ) {
        // The Box fills the button so children align against the full content width; TopStart only
        // applies to children without their own align.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {

            Icon(
                modifier = Modifier.align(Alignment.CenterStart),
                painter = painter,
                tint = tint,
            )

            // The label is centred across the whole row, not in the space left after the icon, so
            // its position does not depend on the painter's size.
            Text(
                modifier = Modifier.align(Alignment.Center),
                text = text,
                color = AppTheme.colorScheme.T8,
                style = localTextStyle.current
            )
        }

    }
}

@Composable
fun AuthenticationTitle(@StringRes titleRes: Int) {
    // The top margin comes from a dimension resource and is applied inside the shared width.
    Text(
        modifier = Modifier
            .authenticationItemWidth()
            .padding(top = dimensionResource(R.dimen.auth_header_margin_top)),
        text = stringResource(titleRes),
        style = AppTheme.typography.H6
    )
}

@Composable
fun AuthenticationBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Padding is added after the caller's modifier, so any size the caller sets includes the 24 dp
    // on every side.
    IconButton(
        modifier = modifier.padding(24.dp),
        size = Size.S,
        cornerType = CornerType.CIRCULAR,
        icon = painterResource(id = R.drawable.ic_back),
        onClick = onClick
    )
}

@Composable
fun TermsAndConditions(modifier: Modifier = Modifier) {
    // Bottom padding equal to navigationBarHeight is applied before the caller's modifier.
    ClickableText(
        modifier = Modifier
            .authenticationItemWidth()
            .padding(bottom = navigationBarHeight)
            .then(modifier),
        text = buildAnnotatedString(
            text = stringResource(R.string.terms_and_conditions_agreement),
            annotatedParts = listOf(
                AnnotatedPart(
                    text = stringResource(R.string.terms_and_conditions),
                    color = AppTheme.colorScheme.premium.main,
                    url = stringResource(R.string.terms_and_condition_url)
                ),
                AnnotatedPart(
                    text = stringResource(R.string.privacy_policy),
                    color = AppTheme.colorScheme.premium.main,
                    url = stringResource(R.string.privacy_policy_url)
                )
            )
        ),
        color = AppTheme.colorScheme.T7,
        style = AppTheme.typography.P5,
        textAlign = TextAlign.Center
    )
}

/**
 * composed defers building the modifier until each element is composed, which lets isTablet be
 * checked there. For example, on a 360 dp phone the item spans 360 dp and leaves 312 dp for
 * content.
 */
fun Modifier.authenticationItemWidth() = composed {
    if (isTablet()) width(400.dp) else fillMaxWidth().then(padding(horizontal = 24.dp))
}
