/*
 * Holds the state of one board's collaboration screen: the board entity, LiveData of its
 * participants, invited contacts and invited emails, and UI flags exposed as StateFlow or
 * SharedFlow. Callers must run initBoard before initObservables or isOwner, because those read the
 * lateinit board. The executors must be assigned from outside before renameBoardName is used.
 * updateBoard swaps the board and fires updateBoardName so observers can refresh the title.
 */
package com.zalrorex.liveboard.pages.viewModels

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.ParticipantManager
import com.zalrorex.liveboard.pages.dialogs.SubscriptionDialog
import com.zalrorex.liveboard.pages.extensions.emitInScope
import com.zalrorex.liveboard.persistence.room.entity.ContactEntity
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity
import com.zalrorex.liveboard.persistence.room.entity.ParticipantEntity
import com.zalrorex.liveboard.persistence.sharedPreferences.Account
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.LogUtils
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

@StabilityInferred(parameters = 0)
class CollaborationViewModel: ViewModel() {

    lateinit var participantsFlow: LiveData<List<ParticipantEntity>>

    lateinit var invitedParticipantsFlow: LiveData<List<ContactEntity>>

    lateinit var invitedEmailsFlow: LiveData<List<String>>

    lateinit var syncTaskExecutor: SyncTaskExecutor

    lateinit var sessionTaskExecutor: SessionTaskExecutor

    lateinit var board: DrawingEntity

    /**
     * Resolved once when the view model is built; the !! throws if there is no current account.
     */
    val account: Account = AccountPreferencesFactory.accountsPreferences.getCurrentAccount()!!

    /**
     * True only when the board's ownerId equals the current account id stored in settings.
     */
    fun isOwner(): Boolean {
        return board.ownerId == SettingsPreferencesFactory.settings.currentAccountId
    }

    fun initBoard(intent: Intent)  {
        // A missing extra gives id 0, and the !! then throws if DrawingManager has no board for
        // that id.
        val boardId = intent.getLongExtra("extra.drawing_id", 0)
        board = DrawingManager.getBoard(boardId)!!
    }

    fun initObservables(context: Context)  {
        LogUtils.log(this, "initObservers board = ${board::isInitialized}")

        val participantManager = ParticipantManager(context.applicationContext)

        // Each stream falls back to a LiveData holding an empty list when the manager returns
        // null, so observers never see null.
        participantsFlow = participantManager.getDrawingParticipantsLiveData(board.id)
            ?: MutableLiveData(emptyList<ParticipantEntity>())
        invitedParticipantsFlow = participantManager.getSessionInvitedParticipants(board.id)
            ?: MutableLiveData(emptyList<ContactEntity>())
        invitedEmailsFlow = participantManager.getSessionInvitedEmails(board.id)
            ?: MutableLiveData(emptyList<String>())
    }

    val visibleWidth: MutableStateFlow<Int> = MutableStateFlow(0)

    val isExpanded = MutableStateFlow(false)
    /**
     * Flips the flag, so two clicks return it to its prior value.
     */
    fun onExpandButtonClick() {
        isExpanded.value = !isExpanded.value
    }

    val clickedOptionsEvent = MutableSharedFlow<CollaborationOptionType>()
    fun optionSelectedEvent(option: CollaborationOptionType) {
        // emit suspends, so it needs a coroutine. With no replay and no current subscriber, the
        // emitted option is dropped.
        viewModelScope.launch {
            clickedOptionsEvent.emit(option)
        }
    }

    val recordingState = MutableStateFlow(ActionType.SHOW)
    fun updateRecordingActionVisibility(action: ActionType) {
        recordingState.value = action
    }

    val startCallState = MutableStateFlow(ActionType.SHOW)
    fun updateStartCallActionVisibility(action: ActionType) {
        startCallState.value = action
    }

    val navigateToUpgradeDialog = MutableSharedFlow<SubscriptionDialog.Source>()

    fun renameBoardName(name: String) {
        // Uses the lateinit executor, which throws if it was never assigned.
        syncTaskExecutor.renameBoard(board.id, name)
    }

    fun updateBoard(board: DrawingEntity) {
        // The board is replaced before the signal, so subscribers to updateBoardName read the new
        // entity.
        this.board = board
        _updateBoardName.emitInScope(viewModelScope, Unit)
    }

    private val _updateBoardName = MutableSharedFlow<Unit>()
    val updateBoardName: SharedFlow<Unit> = _updateBoardName.asSharedFlow()
}
