/*
 * Wraps InputForm with a visibility toggle. One saveable flag chooses both the eye icon and
 * whether PasswordVisualTransformation masks the text, and a click on the trailing icon flips it.
 * Only the displayed text changes: onValueChange receives the typed characters either way. The
 * form type and line count stay at InputForm's defaults, so the field is always outlined and
 * single-line.
 */
package com.zalrorex.liveboard.compose.components.input

import androidx.annotation.StringRes
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.compose.theme.attributes.Size

/**
 * An InputForm that hides what is typed; the eye icon at the end shows or hides it.
 */
@Composable
fun PasswordInputForm(
    modifier: Modifier = Modifier,
    title: String? = null,
    placeholder: String? = null,
    @StringRes errorMessage: Int? = null,
    onValueChange: (String) -> Unit = {},
    leadingIcon: Painter? = null,
    size: Size = Size.M,
    isEnabled: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // Starts hidden and is saved across configuration changes, so a rotation keeps the current
    // choice.
    var isVisible by rememberSaveable { mutableStateOf(false) }
    InputForm(
        modifier = modifier,
        title = title,
        placeholder = placeholder,
        errorMessage = errorMessage,
        onValueChange = onValueChange,
        leadingIcon = leadingIcon,
        trailingIcon = painterResource(if (isVisible) R.drawable.ic_eye_open else R.drawable.ic_eye_close),
        onTrailingIconClick = { isVisible = !isVisible },
        size = size,
        isEnabled = isEnabled,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        visualTransformation = if (isVisible) VisualTransformation.None else PasswordVisualTransformation(),
    )
}
