/*
 * Packages a chat flag as a function that passes it to any given EventListener.
 */
package com.zalrorex.liveboard.domain.manager

internal class ChatStateChangedAction(
    private val chat: Boolean,
) : (SessionManager.EventListener) -> Unit {
    override fun invoke(it: SessionManager.EventListener) {
        it.onChatStateChanged(chat)
    }
}
