/*
 * Groups the error kinds each validator can return, one enum for each kind of input.
 */
package com.zalrorex.liveboard.domain.usecase.validation

class ValidationError {
    enum class Password {
        BLANK,
        TOO_SHORT,
        NO_DIGIT,
        NO_LETTER
    }

    enum class ChatMessage {
        TOO_LONG
    }
}
