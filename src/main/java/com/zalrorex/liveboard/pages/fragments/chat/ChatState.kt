/*
 * Lists the four states a chat can be in, including in-progress.
 */
package com.zalrorex.liveboard.pages.fragments.chat

enum class ChatState {
    VIEW_ONLY,

    ENABLED,

    DISABLED,

    IN_PROGRESS
}
