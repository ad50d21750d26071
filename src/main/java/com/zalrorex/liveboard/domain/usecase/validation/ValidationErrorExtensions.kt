/*
 * Maps each validation error kind to the string resource ID of its message, for display in the UI.
 */
package com.zalrorex.liveboard.domain.usecase.validation

import androidx.annotation.StringRes
import com.zalrorex.liveboard.R

@StringRes
fun ValidationError.Password.toStringResource(): Int {
    // This when is exhaustive and has no else, so a new enum constant will not compile until it is
    // mapped here.
    return when(this) {
        ValidationError.Password.BLANK -> R.string.error_password_required
        ValidationError.Password.TOO_SHORT -> R.string.error_password_length
        ValidationError.Password.NO_DIGIT -> R.string.error_password_no_digit
        ValidationError.Password.NO_LETTER -> R.string.error_password_no_letter
    }
}

@StringRes
fun ValidationError.ChatMessage.toStringResource(): Int {
    return when(this) {
        ValidationError.ChatMessage.TOO_LONG -> R.string.error_long_message
    }
}
