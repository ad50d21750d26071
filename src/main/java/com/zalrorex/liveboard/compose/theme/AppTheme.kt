package com.zalrorex.liveboard.compose.theme

import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalrorex.liveboard.compose.theme.colors.ColorScheme
import com.zalrorex.liveboard.compose.theme.typography.Barlow
import com.zalrorex.liveboard.compose.theme.typography.Typography

private val LocalColorScheme = staticCompositionLocalOf { ColorScheme() }
private val LocalTypography = staticCompositionLocalOf<Typography> { Barlow }

/** Color of the content (text, icons) a component draws, set by the component around it. */
val LocalContentColor = compositionLocalOf { Color.Unspecified }

/** Size of the icons a component draws, set by the component around it. */
val LocalIconSize = compositionLocalOf { 24.dp }

/** Style of the text a component draws, set by the component around it. */
val localTextStyle = compositionLocalOf { TextStyle.Default }

/**
 * The app's theme for the compose screens: the color scheme and the Barlow typography.
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    val colorScheme = ColorScheme()
    CompositionLocalProvider(
        LocalColorScheme provides colorScheme,
        LocalTypography provides Barlow,
        LocalContentColor provides colorScheme.T8,
        localTextStyle provides Barlow.P4,
        content = content
    )
}

object AppTheme {
    val colorScheme: ColorScheme
        @Composable get() = LocalColorScheme.current

    val typography: Typography
        @Composable get() = LocalTypography.current
}

/** Height of the system navigation bar at the bottom of the window. */
val navigationBarHeight: Dp
    @Composable get() = with(LocalDensity.current) {
        WindowInsets.navigationBars.getBottom(this).toDp()
    }

/**
 * Sets the window's status bar to the color while this is composed.
 */
@Composable
fun StatusBarColor(statusBarColor: Color) {
    var context = LocalContext.current
    while (context !is Activity && context is ContextWrapper) context = context.baseContext
    val activity = context as? Activity ?: return
    SideEffect {
        activity.window.statusBarColor = statusBarColor.toArgb()
    }
}
