/*
 * Checks the length of a chat message and returns an error kind, or null when the message is
 * acceptable.
 */
package com.zalrorex.liveboard.domain.usecase.validation

import javax.inject.Inject

class ChatMessageValidator @Inject constructor() {

    fun validateChatMessage(
        message: String
    ): ValidationError.ChatMessage? {
        // Exactly 120 characters passes and 121 gives TOO_LONG. The length counts UTF-16 units.
        return if (message.length > MESSAGE_MAX_LENGTH) {
            ValidationError.ChatMessage.TOO_LONG
        } else null
    }

    companion object {
        private const val MESSAGE_MAX_LENGTH = 120
    }
}
