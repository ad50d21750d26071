/*
 * Names the collaboration options: a call, a recording and chat.
 */
package com.zalrorex.liveboard.pages.viewModels

enum class CollaborationOptionType {
    START_CALL,
    START_RECORDING,
    CHAT
}
