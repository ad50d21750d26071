/*
 * Draws a horizontal rule: a box as wide as the space allows, as tall as the given thickness, and
 * filled with one solid color.
 */
package com.zalrorex.liveboard.compose.components.core

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalrorex.liveboard.compose.theme.AppTheme

@Composable
fun Divider(
    modifier: Modifier = Modifier,
    thickness: Dp = 1.dp,
    color: Color = AppTheme.colorScheme.T3,
) {
    // The caller's modifier comes first in the chain, so its settings wrap the full width, the
    // fixed height and the fill.
    Box(
        modifier
            .fillMaxWidth()
            .height(thickness)
            .background(color = color)
    )
}
