/*
 * Checks a password against the rules in a fixed order and returns the first rule it breaks, or
 * null.
 */
package com.zalrorex.liveboard.domain.usecase.validation

import javax.inject.Inject

class PasswordValidator @Inject constructor() {

    fun validatePassword(
        password: String
    ): ValidationError.Password? {
        // Only the first failing check is reported: "abc1" gives TOO_SHORT and not NO_LETTER, and
        // eight spaces give BLANK.
        return when{
            password.isBlank() -> ValidationError.Password.BLANK
            password.length < PASSWORD_MIN_LENGTH -> ValidationError.Password.TOO_SHORT
            !password.contains("\\d".toRegex()) -> ValidationError.Password.NO_DIGIT
            // \p{L} matches a letter from any script, not just ASCII.
            !password.contains("\\p{L}".toRegex()) -> ValidationError.Password.NO_LETTER
            else -> null
        }
    }

    companion object {
        private const val PASSWORD_MIN_LENGTH = 8
    }
}
