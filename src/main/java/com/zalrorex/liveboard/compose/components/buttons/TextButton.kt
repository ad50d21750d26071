/*
 * Wraps Button with a one-line label and an optional leading icon, passing the size, type, key
 * colour and enabled flag straight through.
 */
package com.zalrorex.liveboard.compose.components.buttons

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp
import com.zalrorex.liveboard.compose.components.core.Icon
import com.zalrorex.liveboard.compose.components.core.Text
import com.zalrorex.liveboard.compose.theme.LocalIconSize
import com.zalrorex.liveboard.compose.theme.attributes.KeyColor
import com.zalrorex.liveboard.compose.theme.attributes.Size

/**
 * A button with a text and an optional leading icon.
 */
@Composable
fun TextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Size = Size.M,
    type: ButtonType = ButtonType.PRIMARY,
    keyColor: KeyColor = KeyColor.PRIMARY,
    isEnabled: Boolean = true,
    leadingIcon: Painter? = null,
) {
    Button(onClick = onClick, modifier = modifier, size = size, isEnabled = isEnabled, color = keyColor, type = type) {
        if (leadingIcon != null) {
            // The icon reads the LocalIconSize that Button provides for the chosen size, for
            // example 16 dp for XS, and keeps 8 dp between itself and the label.
            Icon(painter = leadingIcon, modifier = Modifier.padding(end = 8.dp).size(LocalIconSize.current))
        }
        // A label longer than one line is cut with an ellipsis by Text.
        Text(text = text, maxLines = 1)
    }
}
