package com.zalrorex.liveboard.compose

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.fragment.app.Fragment
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.compose.theme.AppTheme

/**
 * A fragment's view that shows the content in AppTheme; the composition lives as long as the
 * fragment's view.
 */
fun ComposeViewWithTheme(fragment: Fragment, content: @Composable () -> Unit): ComposeView =
    ComposeView(fragment.requireContext()).apply {
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent { AppTheme(content) }
    }

@Preview(name = "Phone", device = Devices.PHONE)
@Preview(name = "Tablet", device = Devices.TABLET)
annotation class DevicePreviews

/**
 * A tap anywhere on the element takes the focus away from the input forms (and so hides the
 * keyboard).
 */
fun Modifier.clearFocusOnGesture() = composed {
    val focusManager = LocalFocusManager.current
    pointerInput(Unit) { detectTapGestures { focusManager.clearFocus() } }
}

@Composable
fun isTablet(): Boolean = LocalContext.current.resources.getBoolean(R.bool.isTablet)

/**
 * A part of a text drawn in its own color; with an url a tap on it opens the url, otherwise it is
 * tagged "Clickable" for the caller's own click handling.
 */
data class AnnotatedPart(
    val text: String,
    val color: Color,
    val url: String? = null,
)

const val URL_TAG = "URL"
const val CLICKABLE_TAG = "Clickable"

/**
 * The text with each part (found by its first occurrence) colored and tagged.
 */
fun buildAnnotatedString(text: String, annotatedParts: List<AnnotatedPart>): AnnotatedString =
    AnnotatedString.Builder(text).apply {
        annotatedParts.forEach { part ->
            val start = text.indexOf(part.text)
            if (start < 0) return@forEach
            val end = start + part.text.length
            addStyle(SpanStyle(color = part.color), start, end)
            if (part.url != null) addStringAnnotation(URL_TAG, part.url, start, end)
            else addStringAnnotation(CLICKABLE_TAG, part.text, start, end)
        }
    }.toAnnotatedString()
