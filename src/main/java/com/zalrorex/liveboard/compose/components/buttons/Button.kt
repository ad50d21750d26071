/*
 * Draws a themed clickable row whose background, border and content colours come from a table
 * chosen by key colour and button type, with each colour picked by the enabled and pressed state.
 * The pressed state is read from an interaction source shared with clickable, so the colours
 * follow the finger even though no ripple is drawn. The size sets the minimum height, the icon
 * size and the text style. These are handed to the content through composition locals rather than
 * parameters, so nested Text and Icon pick them up on their own.
 */
package com.zalrorex.liveboard.compose.components.buttons

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.zalrorex.liveboard.compose.theme.AppTheme
import com.zalrorex.liveboard.compose.theme.LocalContentColor
import com.zalrorex.liveboard.compose.theme.LocalIconSize
import com.zalrorex.liveboard.compose.theme.attributes.CornerType
import com.zalrorex.liveboard.compose.theme.attributes.KeyColor
import com.zalrorex.liveboard.compose.theme.attributes.Size
import com.zalrorex.liveboard.compose.theme.colors.paletteColors
import com.zalrorex.liveboard.compose.theme.localTextStyle

/**
 * The button's colors for its type: PRIMARY is filled with the key color, SECONDARY with its light
 * tint, OUTLINE has a stroke and TEXT only colored content.
 */
@Composable
private fun buttonColors(color: KeyColor, type: ButtonType): ButtonColors {
    // Transparent entries draw nothing, so TEXT has neither fill nor stroke and only colours its
    // content. The theme's disabled grey T3 takes the place of the fill for PRIMARY and SECONDARY.
    val palette = color.paletteColors()
    val disabled = AppTheme.colorScheme.T3
    val none = Color.Transparent
    return when (type) {
        ButtonType.PRIMARY -> ButtonColors(
            ButtonColorState(palette.main, palette.dark, disabled),
            ButtonColorState(none, none, none),
            ButtonColorState(Color.White, Color.White, Color.White),
        )
        ButtonType.SECONDARY -> ButtonColors(
            ButtonColorState(palette.light, palette.light, disabled),
            ButtonColorState(none, none, none),
            ButtonColorState(palette.main, palette.dark, AppTheme.colorScheme.T7),
        )
        ButtonType.OUTLINE -> ButtonColors(
            ButtonColorState(none, palette.light, none),
            ButtonColorState(AppTheme.colorScheme.T3, palette.main, disabled),
            ButtonColorState(palette.main, palette.dark, AppTheme.colorScheme.T7),
        )
        ButtonType.TEXT -> ButtonColors(
            ButtonColorState(none, none, none),
            ButtonColorState(none, none, none),
            ButtonColorState(palette.main, palette.dark, AppTheme.colorScheme.T7),
        )
    }
}

/**
 * XXS and XS share the smallest text style, and M and L share the largest.
 */
@Composable
private fun sizeTextStyle(size: Size) = when (size) {
    Size.XXS, Size.XS -> AppTheme.typography.B6
    Size.S -> AppTheme.typography.B5
    Size.M, Size.L -> AppTheme.typography.B4
}

/**
 * Minimum heights grow by 8 dp per step, from 24 dp for XXS to 56 dp for L; a larger content
 * padding can still make the button taller.
 */
private fun Size.minHeight() = when (this) {
    Size.XXS -> 24.dp
    Size.XS -> 32.dp
    Size.S -> 40.dp
    Size.M -> 48.dp
    Size.L -> 56.dp
}

/**
 * Icon sizes pair up like the text styles: 16 dp for the two smallest sizes and 24 dp for the two
 * largest.
 */
private fun Size.iconSize() = when (this) {
    Size.XXS, Size.XS -> 16.dp
    Size.S -> 20.dp
    Size.M, Size.L -> 24.dp
}

/**
 * A button of the key color and type; the content reads its color, text style and icon size from
 * LocalContentColor, localTextStyle and LocalIconSize. While loading it takes no clicks.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Size = Size.M,
    isEnabled: Boolean = true,
    color: KeyColor = KeyColor.PRIMARY,
    type: ButtonType = ButtonType.PRIMARY,
    isLoading: Boolean = false,
    cornerType: CornerType = CornerType.ROUNDED,
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
    content: @Composable RowScope.() -> Unit,
) {
    // The source is remembered so it survives recomposition; clickable feeds it, and
    // collectIsPressedAsState turns it into state that recomposes the button on press and on
    // release.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val colors = buttonColors(color, type)
    // The 50 in RoundedCornerShape is a percent, which gives a pill with fully round ends at any
    // height; other corner types get 12 dp corners.
    val shape = if (cornerType == CornerType.CIRCULAR) RoundedCornerShape(50) else RoundedCornerShape(12.dp)
    // Background and border come before padding, so the fill and the touch area cover the whole
    // button. indication is null, so the colour change is the only press feedback. While isLoading
    // is set, clicks are off but the colours still look enabled.
    Row(
        modifier = modifier
            .defaultMinSize(minHeight = size.minHeight())
            .background(colors.containerColor.forState(isEnabled, isPressed), shape)
            .border(1.dp, colors.strokeColor.forState(isEnabled, isPressed), shape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = isEnabled && !isLoading,
                role = Role.Button,
                onClick = onClick
            )
            .padding(contentPadding),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // These values apply only inside the button; for example, a disabled button hands its
        // disabled content colour down to a Text that was given no colour.
        CompositionLocalProvider(
            LocalContentColor provides colors.contentColor.forState(isEnabled, isPressed),
            LocalIconSize provides size.iconSize(),
            localTextStyle provides sizeTextStyle(size),
        ) {
            content()
        }
    }
}
