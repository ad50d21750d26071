/*
 * Turns dialog actions into one-shot events: onOpenFile emits the typed password and onCancel
 * emits Unit, each from a viewModelScope coroutine.
 */
package com.zalrorex.liveboard.pages.viewModels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class EnterPasswordDialogViewModel() : ViewModel() {

    /**
     * With no replay or buffer, emit suspends until the current collectors take the value, and a
     * value sent while none are collecting is lost.
     */
    private val _openFileWithPasswordEvent = MutableSharedFlow<String>()
    val openFileWithPasswordEvent: SharedFlow<String> = _openFileWithPasswordEvent.asSharedFlow()

    private val _actionCancelledEvent = MutableSharedFlow<Unit>()
    val actionCancelledEvent = _actionCancelledEvent.asSharedFlow()

    fun onCancel() {
        viewModelScope.launch {
            _actionCancelledEvent.emit(Unit)
        }
    }

    fun onOpenFile(password: String) {
        viewModelScope.launch {
            _openFileWithPasswordEvent.emit(password)
        }
    }

}
