/*
 * Holds the chat screen state for one board. A ChatState flow drives a set of visibility flags,
 * messages and the participant count come from the managers, and one-shot UI events (toast, hiding
 * the keyboard, scrolling, closing, clearing input) go out through channels. The chat-state
 * observer starts in the constructor, so the flags are already set from VIEW_ONLY before any
 * caller acts. boardId must be assigned before init() is called, because both loaders read it when
 * they launch. Sending a message and toggling chat both go through the shared SessionTaskExecutor.
 */
package com.zalrorex.liveboard.pages.fragments.chat

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.manager.MessageManager
import com.zalrorex.liveboard.domain.manager.ParticipantManager
import com.zalrorex.liveboard.domain.usecase.validation.ChatMessageValidator
import com.zalrorex.liveboard.domain.usecase.validation.toStringResource
import com.zalrorex.liveboard.pages.extensions.collectInScope
import com.zalrorex.liveboard.pages.extensions.emitInScope
import com.zalrorex.liveboard.pages.extensions.sendInScope
import com.zalrorex.liveboard.persistence.room.entity.MessageEntity
import com.zalrorex.liveboard.services.analytics.MixpanelBoardTrack
import com.zalrorex.liveboard.util.LogUtils

import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ChatFragmentViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private val sessionTaskExecutor = SessionTaskExecutor.getInstance(application)
    private val participantManager = ParticipantManager(application)
    private val messageManager = MessageManager(application)

    /**
     * Defaults to 0. It is read by the loaders in init() and by the session check in
     * onChatStateChange(), so set it before either runs.
     */
    var boardId: Long = 0L
    var isOwner: Boolean = false

    private val _chatState = MutableStateFlow(ChatState.VIEW_ONLY)
    val chatState = _chatState.asStateFlow()

    private val _messages = MutableStateFlow<List<MessageEntity>>(emptyList())
    var messages: StateFlow<List<MessageEntity>> = _messages.asStateFlow()

    private val _participantsCount = MutableStateFlow(0)
    val participantsCount = _participantsCount.asStateFlow()
    val disabledMessageVisible = MutableStateFlow(false)
    val sendButtonVisible = MutableStateFlow(false)
    val messageEditorVisible = MutableStateFlow(false)
    val chatProgressVisible = MutableStateFlow(false)
    val bottomDividerVisible = MutableStateFlow(false)
    /**
     * Each channel carries events meant to be handled once by the UI. This differs from the
     * StateFlows above, which replay their latest value to a new collector.
     */
    val showToast = Channel<Int>()
    val hideKeyboard = Channel<Unit>()
    val scrollToMessagesEnd = Channel<Unit>()
    val onCloseChatClick = Channel<Unit>()
    val resetEditText = Channel<Unit>()

    /**
     * Latest text from the editor, kept here rather than read from the view. It is cleared by
     * resetEditedText() after a send.
     */
    private var editedText: String = ""

    init {
        initObservers()
    }

    fun init() {
        getBoardMessages()
        getBoardParticipants()
    }

    /**
     * viewOnly is checked first and wins. For example, (true, true) gives VIEW_ONLY and (false,
     * false) gives DISABLED. IN_PROGRESS can only be set through the other overload.
     */
    fun setChatState(viewOnly: Boolean, chatEnabled: Boolean) {
        val chatState = if (viewOnly) {
            ChatState.VIEW_ONLY
        } else if (chatEnabled) {
            ChatState.ENABLED
        } else {
            ChatState.DISABLED
        }

        setChatState(chatState)
    }

    fun setChatState(chatState: ChatState) {
        _chatState.value = chatState
    }

    fun onSendButtonClick() {
        // Drops leading and trailing characters with code up to space, so "  hi\n" becomes "hi".
        // Validation runs on this trimmed text, and a non-null result is an error: it is shown as
        // a toast and the input is kept.
        val text = editedText.trim { it <= ' ' }
        val validationResult = ChatMessageValidator().validateChatMessage(text)

        if (validationResult != null) {
            showToast(validationResult.toStringResource())
            return
        }

        // Text that is empty after trimming but passes validation is not sent, yet the input is
        // still reset below.
        if (text.isNotEmpty()) {
            sessionTaskExecutor.sendMessage(text)
        }

        resetEditedText()
    }

    fun onCloseChatClick(){
        onCloseChatClick.sendInScope(viewModelScope, Unit)
    }

    fun updateParticipantsCount(value: Int) {
        _participantsCount.emitInScope(viewModelScope, value)
    }

    fun onEditTextChange(text: CharSequence) {
        editedText = text.toString()
    }

    fun scrollToMessagesEnd() {
        scrollToMessagesEnd.sendInScope(viewModelScope, Unit)
    }

    fun onChatStateChange() {
        LogUtils.log(this, "On change chat state clicked")
        // Acts only when the session is connected to this same board; otherwise the click does
        // nothing.
        if (sessionTaskExecutor.isSessionConnected() && sessionTaskExecutor.getSessionBoardId() == boardId) {
            val isChatActive = sessionTaskExecutor.sessionManager.boardOptions.chatEnabled

            if (isChatActive)
                MixpanelBoardTrack.logDisableChatClick()
            else
                MixpanelBoardTrack.logEnableChatClick()

            // Sends the opposite of the session's current option, not of the local chatState.
            sessionTaskExecutor.setChatState(boardId, !isChatActive)
        }
    }

    private fun getBoardParticipants() {
        viewModelScope.launch {
            val participants = participantManager.getBoardParticipants(boardId)

            // Only the count is kept; the participant list itself is dropped.
            participants.size.let(::updateParticipantsCount)
        }
    }

    private fun getBoardMessages() {
        viewModelScope.launch {
            // Collection lasts as long as viewModelScope, so each call to init() adds one more
            // collector.
            messageManager.getBoardMessages(boardId = boardId).collect { newMessages ->
                _messages.value = newMessages
            }
        }
    }

    private fun initObservers() {
        _chatState.collectInScope(viewModelScope, ::onChatStateChange)
    }

    /**
     * Example: DISABLED shows only the disabled message and the divider, IN_PROGRESS shows
     * progress and the divider, and VIEW_ONLY hides everything. The keyboard is hidden for every
     * state except ENABLED.
     */
    private fun onChatStateChange(chatState: ChatState) {
        if (chatState != ChatState.ENABLED) {
            hideKeyboard()
        }

        disabledMessageVisible.value = chatState == ChatState.DISABLED
        sendButtonVisible.value = chatState == ChatState.ENABLED
        messageEditorVisible.value = chatState == ChatState.ENABLED
        chatProgressVisible.value = chatState == ChatState.IN_PROGRESS
        bottomDividerVisible.value = chatState != ChatState.VIEW_ONLY
    }

    private fun showToast(textResId: Int) {
        showToast.sendInScope(viewModelScope, textResId)
    }

    private fun hideKeyboard() {
        hideKeyboard.sendInScope(viewModelScope, Unit)
    }

    /**
     * Clears both the stored text and, through the event, the visible field, so a second click
     * does not resend the old text.
     */
    private fun resetEditedText() {
        editedText = ""

        resetEditText.sendInScope(viewModelScope, Unit)
    }
}
