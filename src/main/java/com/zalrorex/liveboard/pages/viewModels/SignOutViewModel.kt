/*
 * Turns confirm clicks into one-shot events: each click sends Unit into a channel from
 * viewModelScope, and the screen collects it as a Flow.
 */
package com.zalrorex.liveboard.pages.viewModels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalrorex.liveboard.pages.extensions.sendInScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

class SignOutViewModel : ViewModel() {

    private val _onConfirmButtonClick = Channel<Unit>()
    /**
     * receiveAsFlow hands each event to only one collector, so a click is consumed once.
     */
    val onConfirmButtonClick: Flow<Unit> = _onConfirmButtonClick.receiveAsFlow()

    fun onConfirmButtonClick() {
        _onConfirmButtonClick.sendInScope(viewModelScope, Unit)
    }
}
