/*
 * Builds a themed text field on BasicTextField that keeps its own text in saveable state and
 * reports each edit. On every composition one visual state is derived from the enabled flag, the
 * error, focus and whether any text is present. That state picks the container, stroke, title and
 * supporting-text colours from a colour table chosen by form type. The decoration box draws the
 * frame, icons and placeholder around the inner field, and the error string is shown below it.
 * Because the text lives here, callers only see it through onValueChange and cannot set or clear
 * it.
 */
package com.zalrorex.liveboard.compose.components.input

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.zalrorex.liveboard.compose.components.core.Icon
import com.zalrorex.liveboard.compose.components.core.Text
import com.zalrorex.liveboard.compose.theme.AppTheme
import com.zalrorex.liveboard.compose.theme.attributes.Size

/**
 * Only the container depends on the type: FILLED uses BG3 in every slot, and OUTLINE uses BG1 in
 * all slots but the first, which stays BG3. The stroke marks focus, success and error with the
 * primary, success and error colours.
 */
@Composable
private fun inputFormColors(type: InputFormType): InputFormColors {
    val scheme = AppTheme.colorScheme
    val container = if (type == InputFormType.FILLED) scheme.BG3 else scheme.BG1
    return InputFormColors(
        containerColor = InputFormColorState(scheme.BG3, container, container, container, container, container),
        strokeColor = InputFormColorState(scheme.T3, scheme.T3, scheme.primary.main, scheme.T3, scheme.success.main, scheme.error.main),
        titleColor = InputFormColorState(scheme.T7, scheme.T8, scheme.T8, scheme.T8, scheme.T8, scheme.T8),
        supportingTextColor = InputFormColorState(scheme.T7, scheme.T7, scheme.T7, scheme.T7, scheme.success.main, scheme.error.main),
    )
}

/**
 * Every state has its own entry, so adding a state means adding a case here and a colour to each
 * set in inputFormColors.
 */
private fun InputFormColorState.forState(state: InputFormState) = when (state) {
    InputFormState.DISABLED -> disabled
    InputFormState.EMPTY -> empty
    InputFormState.FOCUSED -> focused
    InputFormState.ACTIVE -> active
    InputFormState.SUCCESS -> success
    InputFormState.ERROR -> error
}

/**
 * Unlike Button, XXS is not smaller than XS here: both give 32 dp.
 */
private fun Size.minHeight() = when (this) {
    Size.XXS, Size.XS -> 32.dp
    Size.S -> 40.dp
    Size.M -> 48.dp
    Size.L -> 56.dp
}

/**
 * A text input with an optional title above, placeholder, icons, and the error (a string
 * resource) below; the form keeps its own text and reports each change.
 */
@Composable
fun InputForm(
    modifier: Modifier = Modifier,
    title: String? = null,
    placeholder: String? = null,
    @StringRes errorMessage: Int? = null,
    onValueChange: (String) -> Unit = {},
    leadingIcon: Painter? = null,
    trailingIcon: Painter? = null,
    onTrailingIconClick: (() -> Unit)? = null,
    size: Size = Size.M,
    type: InputFormType = InputFormType.OUTLINE,
    isEnabled: Boolean = true,
    maxLines: Int = 1,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    // rememberSaveable keeps the text across configuration changes, but it always starts empty and
    // no parameter can preset it.
    var value by rememberSaveable { mutableStateOf("") }
    val interactionSource = remember { MutableInteractionSource() }
    // Focus is read from the same source handed to BasicTextField, so it follows the field's real
    // input focus.
    val isFocused by interactionSource.collectIsFocusedAsState()
    // The first matching case wins, so disabled beats error and an error shows even while focused;
    // for example, an enabled, focused form with errorMessage set is in ERROR.
    val state = when {
        !isEnabled -> InputFormState.DISABLED
        errorMessage != null -> InputFormState.ERROR
        isFocused -> InputFormState.FOCUSED
        value.isNotEmpty() -> InputFormState.ACTIVE
        else -> InputFormState.EMPTY
    }
    val colors = inputFormColors(type)
    val shape = RoundedCornerShape(12.dp)

    Column(modifier = modifier) {
        if (title != null) {
            Text(
                text = title,
                modifier = Modifier.padding(bottom = 4.dp),
                color = colors.titleColor.forState(state),
                style = AppTheme.typography.S4,
            )
        }
        // Each edit updates the local text first and then calls the caller's callback, so the
        // field and the caller see the same value. singleLine is set only when maxLines is 1.
        BasicTextField(
            value = value,
            onValueChange = {
                value = it
                onValueChange(it)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = isEnabled,
            textStyle = AppTheme.typography.P4.copy(color = AppTheme.colorScheme.T8),
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = maxLines == 1,
            maxLines = maxLines,
            visualTransformation = visualTransformation,
            interactionSource = interactionSource,
            cursorBrush = SolidColor(AppTheme.colorScheme.primary.main),
            decorationBox = { innerTextField ->
                Row(
                    modifier = Modifier
                        .defaultMinSize(minHeight = size.minHeight())
                        .background(colors.containerColor.forState(state), shape)
                        .border(1.dp, colors.strokeColor.forState(state), shape)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (leadingIcon != null) {
                        Icon(painter = leadingIcon, modifier = Modifier.padding(end = 8.dp).size(20.dp), tint = AppTheme.colorScheme.T7)
                    }
                    // The placeholder shares the weighted Box with the inner field, so it is drawn
                    // in the text's place and disappears with the first character.
                    Box(modifier = Modifier.weight(1f)) {
                        if (value.isEmpty() && placeholder != null) {
                            Text(text = placeholder, color = AppTheme.colorScheme.T7, style = AppTheme.typography.P4, maxLines = 1)
                        }
                        innerTextField()
                    }
                    // The trailing icon is clickable only when onTrailingIconClick is given;
                    // otherwise it only decorates.
                    if (trailingIcon != null) {
                        Icon(
                            painter = trailingIcon,
                            modifier = Modifier
                                .padding(start = 8.dp)
                                .size(20.dp)
                                .then(if (onTrailingIconClick != null) Modifier.clickable(onClick = onTrailingIconClick) else Modifier),
                            tint = AppTheme.colorScheme.T7,
                        )
                    }
                }
            }
        )
        // The message takes the supporting colour of the current state: the error colour, or the
        // disabled colour when the form is disabled.
        if (errorMessage != null) {
            Text(
                text = stringResource(errorMessage),
                modifier = Modifier.padding(top = 4.dp),
                color = colors.supportingTextColor.forState(state),
                style = AppTheme.typography.P5,
            )
        }
    }
}
