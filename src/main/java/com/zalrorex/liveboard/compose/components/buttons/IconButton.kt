/*
 * Draws a clickable button whose only content is an icon, built on the shared Button composable.
 * IconButton passes its options on to Button and adds even inner padding that contentPadding picks
 * from the button size. The icon takes its size and tint from LocalIconSize and LocalContentColor,
 * read where the icon is drawn.
 */
package com.zalrorex.liveboard.compose.components.buttons

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.tooling.preview.Preview
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.compose.components.core.Icon
import com.zalrorex.liveboard.compose.theme.AppTheme
import com.zalrorex.liveboard.compose.theme.LocalContentColor
import com.zalrorex.liveboard.compose.theme.LocalIconSize
import com.zalrorex.liveboard.compose.theme.attributes.CornerType
import com.zalrorex.liveboard.compose.theme.attributes.KeyColor
import com.zalrorex.liveboard.compose.theme.attributes.Size

@Composable
private fun contentPadding(size: Size): PaddingValues {
    // The when lists every Size with no else branch, so a new Size constant needs its own padding
    // dimension here; for example, Size.S gives the IC_BTN_S_padding dimension on all four sides.
    val contentPadding = when (size) {
        Size.XXS -> PaddingValues(dimensionResource(R.dimen.IC_BTN_XXS_padding))
        Size.XS -> PaddingValues(dimensionResource(R.dimen.IC_BTN_XS_padding))
        Size.S -> PaddingValues(dimensionResource(R.dimen.IC_BTN_S_padding))
        Size.M -> PaddingValues(dimensionResource(R.dimen.IC_BTN_M_padding))
        Size.L -> PaddingValues(dimensionResource(R.dimen.IC_BTN_L_padding))
    }

    return contentPadding
}

@Composable
fun IconButton(
    icon: Painter,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isEnabled: Boolean = true,
    size: Size = Size.M,
    type: ButtonType = ButtonType.TEXT,
    keyColor: KeyColor = KeyColor.PRIMARY,
    cornerType: CornerType = CornerType.ROUNDED,
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        size = size,
        isEnabled = isEnabled,
        color = keyColor,
        type = type,
        false,
        cornerType = cornerType,
        contentPadding = contentPadding(size),
    ) {
        // Because contentDescription is null, accessibility services get no label from the icon.
        Icon(
            modifier = Modifier.size(LocalIconSize.current),
            painter = icon,
            tint = LocalContentColor.current,
            contentDescription = null,
        )
    }
}

@Preview
@Composable
private fun ComponentPreview() {
    AppTheme {

    }
}
