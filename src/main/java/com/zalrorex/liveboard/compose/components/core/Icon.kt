/*
 * Shows an image tinted with one color, taking a painter, a vector or a bitmap. The vector and
 * bitmap forms turn their input into a painter and hand it to the painter form, which draws it
 * with Image. The tint defaults to LocalContentColor, and Color.Unspecified turns tinting off.
 */
package com.zalrorex.liveboard.compose.components.core

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.compose.theme.AppTheme
import com.zalrorex.liveboard.compose.theme.LocalContentColor

/**
 * With Color.Unspecified no color filter is set and the painter keeps its own colors; any other
 * tint recolors what is drawn through ColorFilter.tint.
 */
@Composable
fun Icon(
    painter: Painter,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
    contentDescription: String? = null
) = Image(
    painter = painter,
    contentDescription = contentDescription,
    modifier = modifier,
    colorFilter = if (tint != Color.Unspecified) ColorFilter.tint(tint) else null
)

@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current
) = Icon(
    painter = rememberVectorPainter(imageVector),
    modifier = modifier,
    tint = tint,
    contentDescription = contentDescription
)

/**
 * The painter is remembered per bitmap, so it is rebuilt only when a different bitmap is passed.
 */
@Composable
fun Icon(
    bitmap: ImageBitmap,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current
) = Icon(
    painter = remember(bitmap) { BitmapPainter(bitmap) },
    modifier = modifier,
    tint = tint,
    contentDescription = contentDescription
)

@Preview
@Composable
private fun ComponentPreview() =
    AppTheme {
        // The tint is left at its default, so the drawable takes LocalContentColor as it stands
        // inside AppTheme.
        Icon(
            painter = painterResource(R.drawable.ic_chat),
        )
    }
