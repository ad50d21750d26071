/*
 * Holds whether chat is enabled as a StateFlow that starts as true, and turns enable-chat button
 * clicks into one-shot Unit events on a SharedFlow emitted in viewModelScope. The SharedFlow has
 * no replay, so a click emitted while nothing is collecting is not delivered to collectors that
 * subscribe later.
 */
package com.zalrorex.liveboard.pages.fragments.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalrorex.liveboard.pages.extensions.emitInScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class ChatMoreMenuViewModel : ViewModel() {

    private val _onChangeChatState = MutableSharedFlow<Unit>()
    val onChangeChatState: SharedFlow<Unit> = _onChangeChatState.asSharedFlow()

    private val _chatEnabled = MutableStateFlow(true)
    val chatEnabled: StateFlow<Boolean> = _chatEnabled.asStateFlow()

    fun setChatEnabled(enabled: Boolean) {
        _chatEnabled.value = enabled
    }

    fun onEnableChatButtonClick() {
        _onChangeChatState.emitInScope(viewModelScope, Unit)
    }
}
