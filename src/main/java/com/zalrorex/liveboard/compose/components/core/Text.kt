/*
 * Draws text through BasicText and fills in colour and style from the surrounding theme locals, so
 * components such as Button can restyle their content without passing parameters. The String
 * overload wraps its text and delegates to the AnnotatedString one. ClickableText builds on the
 * latter and uses the layout it reports to turn tap positions into character offsets.
 */
package com.zalrorex.liveboard.compose.components.core

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.zalrorex.liveboard.compose.URL_TAG
import com.zalrorex.liveboard.compose.theme.LocalContentColor
import com.zalrorex.liveboard.compose.theme.localTextStyle

/**
 * Text in the style and color of the component around it unless given.
 */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = localTextStyle.current,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
) = Text(AnnotatedString(text), modifier, color, style, textAlign, maxLines)

/**
 * Colour is resolved in order: the color argument, then the style's own colour, then
 * LocalContentColor. For example, in a PRIMARY Button whose text style carries no colour,
 * uncoloured text comes out white. Overflow always ends in an ellipsis once maxLines is reached.
 */
@Composable
fun Text(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = localTextStyle.current,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) {
    val textColor = color.takeOrElse { style.color.takeOrElse { LocalContentColor.current } }
    BasicText(
        text = text,
        modifier = modifier,
        style = style.merge(TextStyle(color = textColor, textAlign = textAlign ?: TextAlign.Unspecified)),
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
        onTextLayout = onTextLayout,
    )
}

/**
 * Text that reports the character offset of a tap; by default a tap on a part annotated with an
 * url (see buildAnnotatedString) opens the url.
 */
@Composable
fun ClickableText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = localTextStyle.current,
    textAlign: TextAlign? = null,
    onClick: ((Int) -> Unit)? = null,
) {
    val uriHandler = LocalUriHandler.current
    // With no onClick given, a tap opens the url of the URL_TAG annotation that covers the tapped
    // character, and does nothing anywhere else.
    val click = onClick ?: { offset: Int ->
        text.getStringAnnotations(URL_TAG, offset, offset).firstOrNull()?.let { uriHandler.openUri(it.item) }
    }
    // The latest layout is kept so a tap can be mapped to an offset; a tap that arrives before the
    // first layout is ignored.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    Text(
        text = text,
        modifier = modifier.pointerInput(click) {
            // pointerInput is keyed on click, so a new handler restarts the detector instead of
            // leaving it calling the old lambda.
            detectTapGestures { position -> layout?.let { click(it.getOffsetForPosition(position)) } }
        },
        color = color,
        style = style,
        textAlign = textAlign,
        onTextLayout = { layout = it },
    )
}

/**
 * Color.Unspecified means no colour was given, and only in that case is the fallback evaluated.
 */
private inline fun Color.takeOrElse(block: () -> Color) = if (this != Color.Unspecified) this else block()
