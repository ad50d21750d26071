/*
 * Contract for the chat overflow menu: showing it, changing the chat-state item, and reporting
 * choices through Listener.
 */
package com.zalrorex.liveboard.widget

import androidx.fragment.app.Fragment

interface ChatMoreMenu {
    fun show(fragment: Fragment)
    var listener: Listener?

    fun setSwitchChatStateVisible(visible: Boolean)
    fun setSwitchChatState(enabled: Boolean)

    interface Listener {
        fun onOpenParticipants()
        fun onChangeChatState()
    }
}
