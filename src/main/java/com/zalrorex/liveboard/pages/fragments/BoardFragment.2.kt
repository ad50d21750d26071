package com.zalrorex.liveboard.pages.fragments

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Paint
import android.net.Uri
import android.os.IBinder
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.EraseTool
import com.zalrorex.liveboard.actions.FormulaTool
import com.zalrorex.liveboard.actions.FreeLineTool
import com.zalrorex.liveboard.actions.GraphTool
import com.zalrorex.liveboard.actions.HighlighterTool
import com.zalrorex.liveboard.actions.ImageTool
import com.zalrorex.liveboard.actions.MathTool
import com.zalrorex.liveboard.actions.PointerTool
import com.zalrorex.liveboard.actions.SelectTool
import com.zalrorex.liveboard.actions.ShapeTool
import com.zalrorex.liveboard.actions.TextTool
import com.zalrorex.liveboard.actions.Tool
import com.zalrorex.liveboard.colors.ColorPickerDialog
import com.zalrorex.liveboard.databinding.FragmentBoardBinding
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.domain.data.Assessment
import com.zalrorex.liveboard.domain.data.Conference
import com.zalrorex.liveboard.domain.data.Message
import com.zalrorex.liveboard.domain.manager.ActionManager
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.domain.manager.SessionManager
import com.zalrorex.liveboard.network.unleash.UnleashClient
import com.zalrorex.liveboard.pages.DrawingFragment
import com.zalrorex.liveboard.pages.ExportPdfDialog
import com.zalrorex.liveboard.pages.ImportPdfInBoardDialog
import com.zalrorex.liveboard.pages.PDFViewerDialog
import com.zalrorex.liveboard.pages.PageSettingsDialog
import com.zalrorex.liveboard.pages.StopRecordingDialog
import com.zalrorex.liveboard.pages.dialogs.DeleteDialog
import com.zalrorex.liveboard.pages.dialogs.InputDialog
import com.zalrorex.liveboard.pages.dialogs.MessageDialog
import com.zalrorex.liveboard.pages.dialogs.StartCallPreviewDialog
import com.zalrorex.liveboard.pages.dialogs.StopRecordingForCallDialog
import com.zalrorex.liveboard.pages.dialogs.SubscriptionDialog
import com.zalrorex.liveboard.pages.dialogs.WarningDialog
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.pages.fragments.chat.ChatFragmentViewModel
import com.zalrorex.liveboard.pages.fragments.chat.ChatState
import com.zalrorex.liveboard.pages.screens.CallNotificationScreen
import com.zalrorex.liveboard.pages.screens.ImageOptionsScreen
import com.zalrorex.liveboard.pages.screens.MathOptionsScreen
import com.zalrorex.liveboard.pages.screens.MessageNotification
import com.zalrorex.liveboard.pages.screens.NotificationScreen
import com.zalrorex.liveboard.pages.screens.RecordingControllerScreen
import com.zalrorex.liveboard.pages.screens.SelectPointerOptionsScreen
import com.zalrorex.liveboard.pages.screens.ToolsToolbarScreen
import com.zalrorex.liveboard.pages.screens.erase.EraseOptionsScreen
import com.zalrorex.liveboard.pages.screens.freeline.FreeLineOptionsScreen
import com.zalrorex.liveboard.pages.screens.shape.ShapeOptionsScreen
import com.zalrorex.liveboard.pages.viewModels.CollaborationViewModel
import com.zalrorex.liveboard.pages.viewModels.PageSettingsViewModel
import com.zalrorex.liveboard.persistence.models.PathDataMeta
import com.zalrorex.liveboard.persistence.models.analytic.BoardProperties
import com.zalrorex.liveboard.persistence.room.entity.PageEntity
import com.zalrorex.liveboard.persistence.room.entity.ParticipantEntity
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferences
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.persistence.sharedPreferences.Settings
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.services.RecorderService
import com.zalrorex.liveboard.services.analytics.MixpanelBoardTrack
import com.zalrorex.liveboard.services.conference.LiveKitCallViewModel
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.SerializableSparseIntArray
import com.zalrorex.liveboard.util.permission.PermissionDelegator
import com.zalrorex.liveboard.viewmodel.BoardViewModel
import com.zalrorex.liveboard.widget.BoardMoreMenu
import com.zalrorex.liveboard.util.hideKeyboard
import com.zalrorex.liveboard.util.isUriValid
import com.zalrorex.liveboard.util.showSnackbar
import com.zalrorex.liveboard.util.showToast
import com.zalrorex.liveboard.util.viewModelByFactory
import com.zalrorex.liveboard.persistence.room.entity.getUsedColor
import org.json.JSONObject

/**
 * Hosts the board screen. It routes sync, session and account task results, toolbar and option
 * panel events, recording and page events to the drawing fragment and the view models.
 */
class BoardFragment : Fragment(),
        ColorPickerDialog.Listener,
        StopRecordingDialog.Listener,
        InputDialog.Listener,
        StartCallPreviewDialog.Listener,
        WarningDialog.Listener,
        PDFViewerDialog.Listener,
        ImportPdfInBoardDialog.Listener,
        PagePickerFragment.Listener,
        ExportPdfDialog.Listener,
        EditFormulaFragment.Listener,
        EditGraphFragment.Listener,
        StopRecordingForCallDialog.Listener,
        DeleteDialog.Listener {

    companion object {
        fun newInstance() = BoardFragment()
    }

    internal var binding: FragmentBoardBinding? = null

    private var recorderService: RecorderService? = null
    internal var isTablet = false
    private lateinit var cameraPermissionDelegator: PermissionDelegator

    private lateinit var syncTaskExecutor: SyncTaskExecutor
    private lateinit var sessionTaskExecutor: SessionTaskExecutor
    private var newShared = false
    private var newFinished = false

    private var participants: List<ParticipantEntity>? = null
    private var chatOptionEnabled = false
    private var pagePickerOptionEnabled = false
    private var isParticipantsPageDeleted = false
    /**
     * Maps page number to the action cursor last stored on a finished board.
     */
    private lateinit var pagesCursorPosition: SerializableSparseIntArray

    private val liveKitViewModel: LiveKitCallViewModel by viewModelByFactory {
        LiveKitCallViewModel(
            requireActivity().application,
            resources.getString(R.string.live_kit_url),
            viewModel.isOwner
        )
    }

    private val collaborationViewModel: CollaborationViewModel by viewModels()

    private val pageSettingsViewModel: PageSettingsViewModel by viewModels()

    private val chatViewModel: ChatFragmentViewModel by viewModels()

    private val settings: Settings = SettingsPreferencesFactory.getSettings()
    private val accountPreferences: AccountPreferences = AccountPreferencesFactory.getAccountsPreferences()

    internal var pagePickerFragment: PagePickerFragment? = null

    private lateinit var drawingFragment: DrawingFragment
    private val freeLineOptions = FreeLineOptionsScreen()
    private val selectCursorOptions = SelectPointerOptionsScreen()
    private val shapeOptions = ShapeOptionsScreen()
    private val mathOptions = MathOptionsScreen()
    private lateinit var imageOptions: ImageOptionsScreen
    private val notificationScreen = NotificationScreen()
    private val eraserOptions = EraseOptionsScreen()
    internal val toolsToolbarScreen = ToolsToolbarScreen()
    private val callNotificationScreen = CallNotificationScreen()

    private var firstSessionServiceConnection = true
    private var shouldShowEndCallDialogOnExit = true

    // Observers

    private val syncTaskObs = Observer<SyncTaskExecutor.Task> { task ->
        when (task.task) {
            34 -> {
                // Templates are applied only when the result is 1 and data is a PathDataMeta.
                if (task.result == 1 && task.data is PathDataMeta) {
                    shapeOptions.applyPathDataTemplates(task.data as PathDataMeta)
                }
            }
            // Only tasks for the board on screen are handled here. On tablets the collaboration
            // view model gets the reloaded board as well.
            1 -> if (task.targetId == viewModel.board.id) {
                when (task.result) {
                    0 -> {
                        showProgress()
                    }
                    1 -> {
                        dismissProgress()
                        DrawingManager.getBoard(viewModel.board.id)?.let {
                            viewModel.board = it
                            if (isTablet) {
                                collaborationViewModel.updateBoard(viewModel.board)
                            }
                        }
                    }
                    2 -> {
                        dismissProgress()
                        // When there is no error message, the observer returns silently after the
                        // progress has already been dismissed.
                        showSnackbar(task.errorMsgRes ?: return@Observer)
                    }
                }
            }
        }
    }

    private val sessionTaskObs = Observer<SessionTaskExecutor.Task> { task ->
        val isTaskForCurrentBoard = task.boardId == viewModel.board.id
        when (task.task) {
            3 -> {
                // Request code 4 is handled even when the task belongs to another board. On
                // success it leads to a new broadcast instead of finishing this board.
                if (isTaskForCurrentBoard || task.requestCode == 4) {
                    when (task.result) {
                        0 -> showProgress()
                        1 -> {
                            dismissProgress()
                            if (task.requestCode == 4) {
                                prepareBroadcast()
                            } else {
                                // On finish, the flag is set before the session is detached. The
                                // UI then switches to the finished state, clears the tool and
                                // closes panels and keyboard, and leaves the board last.
                                newFinished = true
                                detachSession()
                                setBoardUiState(BoardViewModel.BoardState.FINISHED)
                                viewModel.setActiveTool(null)
                                binding?.optionsLayout?.collapse()
                                hideKeyboard()
                                exitBoard()
                            }
                        }
                        2 -> {
                            dismissProgress()
                            showSnackbar(task.errorMsgRes ?: return@Observer)
                        }
                    }
                }
            }
            14 -> {
                when (task.result) {
                    0 -> showProgress()
                    1 -> {
                        dismissProgress()
                    }
                    2 -> {
                        dismissProgress()
                        showSnackbar(task.errorMsgRes ?: return@Observer)
                    }
                }
            }
            1, 5 -> if (isTaskForCurrentBoard) {
                when (task.result) {
                    0 -> {
                        showProgress()
                    }
                    1 -> {
                        dismissProgress()
                        DrawingManager.getBoard(viewModel.board.id)?.let {
                            viewModel.board = it
                            if (isTablet) {
                                collaborationViewModel.setBoard(viewModel.board)
                            }
                            updateBoardUiState()
                            // The session is attached again only if a live session is already
                            // connected.
                            if (isLiveSessionConnected()) {
                                attachSession()
                            }
                        }
                    }
                    // Results 2 and 4 both leave the board. The toast appears only when an error
                    // message is present.
                    2, 4 -> {
                        task.errorMsgRes?.let { errorMsgRes ->
                            showToast(errorMsgRes)
                        }
                        dismissProgress()
                        exitBoard()
                    }
                }
            }
            10 -> if (isTaskForCurrentBoard) {
                when (task.result) {
                    0 -> {
                        chatViewModel.setChatState(ChatState.IN_PROGRESS)
                    }
                    1 -> {
                        // task.data must be a Boolean for this result, or the cast throws.
                        val isAvailable = (task.data as Boolean)
                        setChatEnabled(isAvailable)
                    }
                    2 -> {
                        showToast(task.errorMsgRes ?: return@Observer)
                    }
                }
            }
            15 -> if (isTaskForCurrentBoard) {
                when (task.result) {
                    0 -> {
                        showSyncProgress()
                    }
                    // Every terminal result hides the sync indicator, so it cannot stay visible
                    // after a failure.
                    1, 2, 4 -> {
                        hideSyncProgress()
                    }
                }
            }
            16 -> if (isTaskForCurrentBoard) {
                when (task.result) {
                    1 -> if (pagePickerOptionEnabled) {
                        pagePickerFragment?.reloadPages()
                        updatePageButtonsState()
                    }
                }
            }
            17 -> if (isTaskForCurrentBoard) {
                when (task.result) {
                    1 -> {
                        DrawingManager.getBoard(viewModel.board.id)?.let {
                            viewModel.board = it
                            if (isTablet) {
                                collaborationViewModel.setBoard(viewModel.board)
                            }
                        }
                    }
                }
            }
            11 -> if (isTaskForCurrentBoard) {
                when (task.result) {
                    1 -> {
                        // task.data must be an Int for this task, or the cast throws.
                        val newLayout = task.data as Int
                        // Only non-owners react to a layout change. Layout 2 shows the
                        // stopped-session warning and calls stopSessionConnection(false); every
                        // other layout calls it with true.
                        if (accountPreferences.currentAccount?.accountId != viewModel.board.ownerId) {
                            if (newLayout == 2) {
                                WarningDialog.newInstance(R.string.message_session_stopped)
                                    .show(childFragmentManager, WarningDialog::class.java.simpleName)
                                stopSessionConnection(false)
                            } else {
                                stopSessionConnection(true)
                            }
                        }
                    }
                }
            }
            4 -> if (isTaskForCurrentBoard) {
                when (task.result) {
                    0 -> {
                        showProgress()
                    }
                    1 -> {
                        dismissProgress()
                        val sessionManager = sessionTaskExecutor.sessionManager
                        LogUtils.log(
                            this,
                            "Session created: sessionId = ${sessionManager.board!!.serverId} sessionCode = ${sessionManager.sessionCode}"
                        )
                        DrawingManager.getBoard(viewModel.board.id)?.let {
                            viewModel.board = it
                            if (isTablet) {
                                collaborationViewModel.setBoard(viewModel.board)
                            }
                            viewModel.updateStatusForAnalytic()
                            newShared = true
                            attachSession()
                            setBoardUiState(BoardViewModel.BoardState.HOST)
                        }
                    }
                    2 -> {
                        dismissProgress()
                        // The limit-reached error opens the upgrade dialog only for an upgradable
                        // account. Otherwise it falls through to the snackbar. With no current
                        // account, nothing is shown at all.
                        if (task.errorMsgRes == R.string.error_failed_to_share_board_limit_reached) {
                            val currentAccount = accountPreferences.currentAccount ?: return@Observer
                            if (currentAccount.isSubscriptionUpgradable) {
                                navigateToUpgradeDialog(SubscriptionDialog.Source.SHARE_BOARD)
                                return@Observer
                            }
                        }
                        showSnackbar(task.errorMsgRes ?: return@Observer)
                    }
                }
            }
            20 -> if (isTaskForCurrentBoard) {
                when (task.result) {
                    2 -> {
                        showToast(task.errorMsgRes ?: return@Observer)
                    }
                }
            }
            else -> {
                /**nothing**/
            }
        }
    }

    private val accountTaskObs = Observer<AccountTaskExecutor.Task> { task ->
        when (task.task) {
            12, 1, 4 -> {
                when (task.result) {
                    1 -> {
                        // Progress is dismissed and the call, PDF and recorder UI are refreshed
                        // before the account check, so these steps run even with no current
                        // account.
                        dismissProgress()

                        updateCallUiState()
                        imageOptions.updateImportPDFButtonVisibility()
                        resetScreenRecorderUIState()

                        val currentAccount = accountPreferences.currentAccount ?: return@Observer
                        val hasOrPending = currentAccount.isSubscriptionUpgradable
                        val callerData = task.callerData ?: return@Observer
                        when {
                            // Each gated action runs if the account allows it. Otherwise the
                            // upgrade dialog opens only when the subscription is upgradable, and
                            // in any other case nothing happens.
                            callerData.isCaller(this, 2) -> {
                                if (currentAccount.canStartConference) startOrJoinCall() else if (hasOrPending) navigateToUpgradeDialog(
                                    SubscriptionDialog.Source.START_CALL
                                )
                            }
                            callerData.isCaller(this, 3) -> {
                                if (currentAccount.canImportPDFUnlimited) checkAndStartPickPdf() else if (hasOrPending) navigateToUpgradeDialog(
                                    SubscriptionDialog.Source.IMPORT_PDF
                                )
                            }
                            callerData.isCaller(this, 6) -> {
                                if (currentAccount.canExportPDF)
                                    // For this caller, returnData must be the Long that exportPdf
                                    // events take.
                                    viewModel.emitExportPdfEvent(callerData.returnData as Long) else if (hasOrPending) navigateToUpgradeDialog(
                                    SubscriptionDialog.Source.EXPORT_PDF
                                )
                            }
                        }
                    }
                    2 -> {
                        dismissProgress()
                        showToast(task.errorMsgRes ?: return@Observer)
                    }
                    0 -> {
                        val callerData = task.callerData ?: return@Observer
                        // Progress is shown only for caller 2, but results 1 and 2 dismiss it for
                        // every caller.
                        if (callerData.isCaller(
                                this,
                                2
                            )
                        ) {
                            showProgress()
                        }
                    }
                }
            }
            13 -> {
                when (task.result) {
                    1 -> {
                        showToast(R.string.msg_email_sent)
                    }
                    2 -> {
                        task.errorMsgRes?.let { errorMsgRes ->
                            showToast(errorMsgRes)
                        }
                    }
                }
            }
        }
    }

    private val activeToolObserver = Observer<Tool?> { activeTool ->
        setActiveTool(activeTool)
    }

    private val participantsObs = Observer<List<ParticipantEntity>> { participants ->
        if (participants.isEmpty()) return@Observer
        viewModel.setOnlineParticipantsCount(participants)
        // Join messages are shown only when an earlier non-empty snapshot exists and the new list
        // is larger. The first list after none has been stored never announces anyone. If one
        // participant leaves while another joins, the size stays the same and the newcomer is not
        // announced.
        if (!this.participants.isNullOrEmpty() && participants.size > this.participants!!.size) {
            for (participantEntity in participants) {
                // The local participant is never announced to itself.
                if (participantEntity.id != sessionTaskExecutor.sessionManager.participant.id) {
                    var isNewParticipant = true
                    for (prevParticipantEntity in this.participants!!) {
                        if (participantEntity.id == prevParticipantEntity.id) {
                            isNewParticipant = false
                            break
                        }
                    }
                    if (isNewParticipant) {
                        showParticipantJoinMessage(participantEntity)
                    }
                }
            }
        }
        updateBoardUiState()
        // The snapshot is replaced only after the join check, so the comparison above always uses
        // the previous list.
        this.participants = participants
        chatViewModel.updateParticipantsCount(participants.size)
    }

    private val collaborationBarWidthObserver = Observer<Int> { width ->
        drawingFragment.setLeftBarrierPosition(binding!!.drawingFragmentContainer.width - width)
        binding?.apply {
            updateToolbarWidth(this, width)
        }
    }

    // Listeners

    private val recordingControllerListener = object : RecordingControllerScreen.Listener {
        override fun onPlayOrPause() {
            val service = recorderService ?: return
            // state 4: recording is paused
            if (service.state == 4)
                resumeScreenRecording()
            else
                pauseScreenRecording()
        }

        override fun onStop() {
            stopScreenRecording(false)
        }
    }

    private val eventListener = object : SessionManager.EventListener {

        override fun onConferenceStateChanged(conference: Conference?) {
            val isCallStarted = conference?.isCallStarted == true
            val isInCall = liveKitViewModel.isInCall
            // The end-call message is shown only to a non-owner who is still in the call when it
            // stops.
            if (!isCallStarted && isInCall && !viewModel.isOwner)
                showEndCallMessage()
            updateCallUiState()
        }

        override fun onChatStateChanged(isEnable: Boolean) {
            setChatEnabled(isEnable)
        }

        override fun onPageNavigationStateChanged(isEnable: Boolean) {
            LogUtils.log(
                this,
                "onPageNavigationStateChanged, enabled = $isEnable owner = ${viewModel.isOwner}"
            )
            viewModel.updatePageNavigationState(isEnable)
            ActionManager.getLastActivePageAction(
                viewModel.board.id
            )?.let { action ->
                viewModel.setParticipantCurrentPageNumber(action.pageNumber!!)
                if (isEnable) {
                    enablePagePickerOption()
                } else if (isPagePickerOpen()) {
                    closePagePicker()
                }
            }
        }

        override fun onDrawPermissionChanged(isEnable: Boolean) {
            if (isEnable) {
                setBoardUiState(BoardViewModel.BoardState.JOINED_CAN_DRAW)
                viewModel.resetActiveTool()
            } else {
                setBoardUiState(BoardViewModel.BoardState.JOINED)
                viewModel.setActiveTool(null)
                binding?.optionsLayout?.collapse()
                hideKeyboard()
            }
        }

        override fun onAssessmentStateChanged(assessment: Assessment?) {
            updateAssessmentUiState(assessment)
        }
    }

    private val messageNotificationConsumer = object : SessionManager.MessageNotificationConsumer {
        override fun showNotification(message: Message) {
            activity?.runOnUiThread {
                // The notification runs on the UI thread and is dropped when there is no activity.
                // Messages are suppressed while chat is open and for the local participant's own
                // messages.
                if (!isChatOpen() && message.participantId != sessionTaskExecutor.sessionManager.participant.id) {
                    notificationScreen.addNotification(
                        MessageNotification(
                            message.text,
                            message.participantId
                        )
                    )
                }
            }
        }
    }

    private val drawingListener = object : DrawingFragment.Listener {
        override fun onShowEditFormula(oldFormula: String?, oldColor: Int) {
            openEditFormula(oldFormula, oldColor)
        }

        override fun onShowEditGraph(oldGraphState: JSONObject?) {
            openEditGraph(oldGraphState)
        }

        override fun onBeforeApply(): Boolean {
            // Only the first open panel is closed, in this order: options, page picker, assessment
            // picker. Returning true tells the drawing fragment the gesture was used for that.
            return when {
                binding?.optionsLayout?.isExpanded == true -> {
                    binding?.optionsLayout?.collapse()
                    true
                }
                isPagePickerOpen() -> {
                    closePagePicker()
                    true
                }
                isAssessmentPickerOpen() -> {
                    viewModel.assessmentPickerStateVisibilityEvent(false)
                    true
                }
                else -> {
                    false
                }
            }
        }

        override fun onActionsReloaded() {
            if (viewModel.board.isFinished) {
                // On finished boards, undo and redo store a cursor per page (see onUndoClick). A
                // reload restores it here, and -1 means no cursor was stored for this page.
                val pos = pagesCursorPosition.get(drawingFragment.currentPageNumber, -1)
                if (pos != -1) drawingFragment.setLastActionCursor(pos)
            }
            updateUndoRedoState()
        }

        override fun onActionsUpdated() {
            updateUndoRedoState()
        }
    }

    private val drawingToolClickListener = object : ToolsToolbarScreen.Listener {
        override fun onSelectActionClick() {
            LogUtils.log(this, "onSelectActionClick")
            if (view == null || binding?.optionsLayout == null) return
            // When the pointer button is visible, the select tool is set directly and the options
            // panel never opens.
            if (toolsToolbarScreen.binding?.pointerButton?.isVisible == true) {
                viewModel.setActiveTool(SelectTool)
                viewModel.setResetTool(SelectTool)
                return
            }
            when {
                binding?.optionsLayout!!.isExpanded -> {
                    binding?.optionsLayout!!.collapse()
                }
                viewModel.getActiveTool() is SelectTool || (viewModel.getActiveTool() is PointerTool) -> {
                    switchToDrawingOption(ToolOption.CURSOR)
                    toolsToolbarScreen.binding?.selectorButton?.let { binding?.optionsLayout!!.expand(it) }
                }
            }

            // This runs after any expand or collapse above, so a click always makes the selector's
            // current tool active.
            if (toolsToolbarScreen.selectorPointerTool is PointerTool) {
                viewModel.setActiveTool(PointerTool)
                viewModel.setResetTool(PointerTool)
            } else {
                viewModel.setActiveTool(SelectTool)
                viewModel.setResetTool(SelectTool)
            }
            hideKeyboard()
        }

        override fun onToolBarInitialized() {
            LogUtils.log(this, "onToolBarInitialized")
            updateUndoRedoState()
        }

        override fun onPointerActionClick() {
            LogUtils.log(this, "onPointerActionClick")
            viewModel.setActiveTool(PointerTool)
            viewModel.setResetTool(PointerTool)
        }

        override fun onFreeLineChooserClick() {
            if (view == null || binding?.optionsLayout == null) return
            LogUtils.log(this, "onFreeLineChooser Click")
            when {
                viewModel.getActiveTool() is FreeLineTool -> {
                    if (binding?.optionsLayout!!.isExpanded) {
                        binding?.optionsLayout!!.collapse()
                    } else {
                        switchToDrawingOption(ToolOption.FREE_LINE)
                        toolsToolbarScreen.binding?.freeLineButton?.let { binding?.optionsLayout!!.expand(it) }
                    }
                }
                else -> {
                    val freeLineTool = toolsToolbarScreen.freeLineTool
                    hideKeyboard()
                    binding?.optionsLayout!!.collapse()
                    viewModel.setActiveTool(freeLineTool)
                    viewModel.setResetTool(freeLineTool)
                }
            }
        }

        override fun onShapeChooserClick() {
            if (view == null || binding?.optionsLayout == null) return
            LogUtils.log(this, "onShapeChooser Click")
            when {
                viewModel.getActiveTool() is ShapeTool<*> -> {
                    if (binding?.optionsLayout!!.isExpanded) {
                        binding?.optionsLayout!!.collapse()
                    } else {
                        // switch to drawing option only when it's not expanded
                        switchToDrawingOption(ToolOption.SHAPE)
                        toolsToolbarScreen.binding?.shapeButton?.let { binding?.optionsLayout!!.expand(it) }
                    }
                }
                else -> {
                    val shapeTool = toolsToolbarScreen.selectedShapeTool
                    if (shapeTool != null) {
                        hideKeyboard()
                        binding?.optionsLayout!!.collapse()
                        // The toolbar's shape instance is reset before its copies become the
                        // active and reset tools.
                        shapeTool.reset()
                        viewModel.setActiveTool(shapeTool.copy())
                        viewModel.setResetTool(shapeTool.copy())
                    } else {

                        // check if the options are shown to the user
                        // if true then we don't need to update the active tool
                        // just collapse the options
                        if (shapeOptions.isVisible && binding?.optionsLayout!!.isExpanded) {
                            binding?.optionsLayout!!.collapse()
                            return
                        }

                        // switch to drawing option only when it's not expanded
                        switchToDrawingOption(ToolOption.SHAPE)
                        toolsToolbarScreen.binding?.shapeButton?.let { binding?.optionsLayout!!.expand(it) }
                    }
                }
            }
        }

        override fun onEraserClick() {
            if (view == null || binding?.optionsLayout == null) return
            LogUtils.log(this, "onEraserTool Click")
            // The clear button's visibility is set from ownership on every eraser click.
            eraserOptions.clearButtonVisibility(viewModel.isOwner)
            when (viewModel.getActiveTool()) {
                EraseTool -> {
                    if (binding?.optionsLayout!!.isExpanded) {
                        binding?.optionsLayout!!.collapse()
                    } else {
                        switchToDrawingOption(ToolOption.ERASE)
                        toolsToolbarScreen.binding?.eraseButton?.let { binding?.optionsLayout!!.expand(it) }
                    }
                }
                else -> {
                    binding?.optionsLayout!!.collapse()
                    hideKeyboard()
                    // Choosing the eraser leaves the reset tool unchanged.
                    viewModel.setActiveTool(EraseTool)
                }
            }
        }

        override fun onTextClick() {
            if (view == null || binding?.optionsLayout == null) return
            LogUtils.log(this, "onTextTool Click")
            when {
                viewModel.getActiveTool() is TextTool -> {
                    // check if the options are shown to the user
                    // if true then we don't need to update the active tool
                    // just collapse the options
                    if (binding?.optionsLayout!!.isExpanded) {
                        binding?.optionsLayout!!.collapse()
                    } else {
                        // switch to drawing option only when it's not expanded
                        switchToDrawingOption(ToolOption.TEXT)
                        toolsToolbarScreen.binding?.textButton?.let { binding?.optionsLayout!!.expand(it) }
                    }
                }
                else -> {
                    binding?.optionsLayout!!.collapse()
                    viewModel.setActiveTool(TextTool())
                    // After text, the reset tool is SelectTool rather than the text tool.
                    viewModel.setResetTool(SelectTool)
                }
            }
        }

        override fun onMathClick() {
            if (view == null || binding?.optionsLayout == null) return
            LogUtils.log(this, "onMathClick")
            when {
                mathOptions.isVisible && binding?.optionsLayout!!.isExpanded -> {
                    binding?.optionsLayout!!.collapse()
                }
                else -> {
                    switchToDrawingOption(ToolOption.MATH)
                    toolsToolbarScreen.binding?.mathButton?.let { binding?.optionsLayout!!.expand(it) }
                }
            }
        }

        override fun onInsertImageClick() {
            if (view == null || binding?.optionsLayout == null) return
            LogUtils.log(this, "onInsertImageClick")
            when {
                imageOptions.isVisible && binding?.optionsLayout!!.isExpanded -> {
                    binding?.optionsLayout!!.collapse()
                }
                else -> {
                    accountPreferences.currentAccount?.let { account ->
                        if (UnleashClient.isRotationEnable() && (account.editImageTour?.hasUpdates == true)) {
                            openImageOnBoarding()
                        } else {
                            switchToDrawingOption(ToolOption.IMAGE)
                            toolsToolbarScreen.binding?.fillable?.let { binding?.optionsLayout!!.expand(it) }
                        }
                    }
                }
            }
        }

        override fun onUndoClick() {
            LogUtils.log(this, "onUndoClick")
            MixpanelBoardTrack.logToolSelected("undo")
            closePagePickerIfShown()
            // Finished boards pass false to undo and record the resulting cursor per page, so it
            // survives the next action reload. Live boards pass true and keep no record.
            if (viewModel.board.isFinished) {
                drawingFragment.undo(false)
                pagesCursorPosition.put(
                    drawingFragment.currentPageNumber,
                    drawingFragment.lastActionCursor
                )
            } else {
                drawingFragment.undo(true)
            }
        }

        override fun onRedoClick() {
            LogUtils.log(this, "onRedoClick")
            MixpanelBoardTrack.logToolSelected("redo")
            closePagePickerIfShown()
            if (viewModel.board.isFinished) {
                drawingFragment.redo(false)
                pagesCursorPosition.put(
                    drawingFragment.currentPageNumber,
                    drawingFragment.lastActionCursor
                )
            } else {
                drawingFragment.redo(true)
            }
        }
    }

    private val selectCursorOptionsListener = object :
        SelectPointerOptionsScreen.Listener {
        override fun onSelectToolSelected(type: Tool) {
            if (view == null || binding?.optionsLayout == null) return
            LogUtils.log(this, "onPointerTool Clicked")
            hideKeyboard()
            binding?.optionsLayout!!.collapse()
            when (type) {
                PointerTool -> {
                    viewModel.setActiveTool(PointerTool)
                    viewModel.setResetTool(PointerTool)
                }
                SelectTool -> {
                    viewModel.setActiveTool(SelectTool)
                    viewModel.setResetTool(SelectTool)
                }
                else -> { /*no op*/
                }
            }
        }
    }

    private val freeLineOptionsListener = object :
        FreeLineOptionsScreen.Listener {
        override fun onFreeLineSelected(freeLineType: Tool) {
            // The tool is replaced only when the selection actually changes.
            if (viewModel.getActiveTool() != freeLineType) {
                viewModel.setActiveTool(freeLineType)
                viewModel.setResetTool(freeLineType)
            }
        }

        override fun onColorPicked(color: Int) {
            if (viewModel.getActiveTool() is FreeLineTool) {
                drawingFragment.updateCurrantActionColor(color)
            }
            // The colour is stored under the tool type selected in the options, not under the
            // active tool. A highlighter colour never overwrites the marker colour.
            when (freeLineOptions.selectedTool) {
                is HighlighterTool -> {
                    settings.highlighterColor = color
                }
                else -> {
                    settings.markerColor = color
                }
            }
        }

        override fun onLineSizeChanged(size: Int) {
            if (viewModel.getActiveTool() is FreeLineTool) {
                drawingFragment.updateCurrantActionStrokeWidth(size)
            }
            // Stroke widths are stored per tool type in the same way as colours.
            when (freeLineOptions.selectedTool) {
                is HighlighterTool -> {
                    settings.highlighterStrokeWidth = size
                }
                else -> {
                    settings.markerStrokeWidth = size
                }
            }
        }
    }

    private val shapeOptionsListener = object :
        ShapeOptionsScreen.Listener {
        override fun onShapeSelected(shapeTool: ShapeTool<*>) {
            LogUtils.log(this, "onShapeSelected")
            if (viewModel.getActiveTool() != shapeTool) {
                viewModel.setActiveTool(shapeTool.copy())
                viewModel.setResetTool(shapeTool)
            }
            binding?.optionsLayout?.collapse()
        }

        override fun onColorPicked(color: Int, paintStyle: Paint.Style) {
            if (viewModel.getActiveTool() is ShapeTool<*>)
                drawingFragment.updateCurrantActionColor(color, paintStyle)
            settings.shapeColor = color
        }
    }

    private val eraseOptionsListener = object :
        EraseOptionsScreen.Listener {
        override fun onLineSizeChanged(strokeWidth: Int) {
            LogUtils.log(this, "onLineSizeChanged")
            drawingFragment.updateCurrantActionStrokeWidth(strokeWidth)
            settings.eraserStrokeWidth = strokeWidth
            binding?.optionsLayout?.collapse()
        }

        override fun onClearClick() {
            LogUtils.log(this, "onClearClick")
            // With the confirmation turned off, clearing runs immediately without a dialog.
            if (settings.shouldShowClearPageDialog)
                DeleteDialog.newInstance(MessageDialog.Item.CLEAR_DATA, 0L)
                    .show(childFragmentManager, DeleteDialog::class.java.simpleName)
            else
                onActionListener()
        }

    }

    private val mathOptionsListener = object :
        MathOptionsScreen.Listener {
        override fun onMathToolSelected(tool: MathTool<*>) {
            closePagePickerIfShown()
            binding?.optionsLayout?.collapse()
            when (tool) {
                is FormulaTool -> {
                    AnalyticsUtils.logEvent("formula_dialog_open")
                    openEditFormula(null, settings.formulaColor)
                }
                is GraphTool -> {
                    val currentAccount = accountPreferences.currentAccount ?: return
                    if (currentAccount.graphTour?.hasUpdates == true) {
                        openGraphOnBoarding()
                    } else {
                        MixpanelService.logEvent("Open Graph Editor")
                        openEditGraph(null)
                    }
                }
            }
        }
    }

    private val imageOptionsListener = object :
        ImageOptionsScreen.Listener {
        override fun onPickImage() {
            LogUtils.log(this, "onPickImageFromDocs click")
            MixpanelBoardTrack.logToolSelected("image", "files")
            closePagePickerIfShown()
            binding?.optionsLayout?.collapse()
            pickImage()
        }

        override fun onTakePhoto() {
            LogUtils.log(this, "onTakePhoto click")
            MixpanelBoardTrack.logToolSelected("image", "camera")
            closePagePickerIfShown()
            binding?.optionsLayout?.collapse()
            cameraPermissionDelegator.checkAndRequestPermission()
        }

        override fun onPickPdf() {
            LogUtils.log(this, "onPickPdf click")
            MixpanelService.logEvent("PDF Import Tool Click") {
                pdfImportClickTrackProvider()
            }
            MixpanelBoardTrack.logToolSelected("importPDF")
            closePagePickerIfShown()
            binding?.optionsLayout?.collapse()
            checkAndStartPickPdf()
        }
    }

    private val boardMoreMenuListener = object : BoardMoreMenu.Listener {
        override fun onEnableDrawingClick() {
            LogUtils.log(this, "onEnableDrawingClick")
            // If any non-owner has drawing enabled, drawing is disabled for everyone; otherwise it
            // is enabled for everyone. A null participant list counts as none enabled.
            val haveEnabledParticipant = viewModel.participantsLiveData.value
                ?.filter { participant ->
                    participant.id != viewModel.board.ownerId
                }
                ?.any { participant ->
                    participant.isDrawingEnabled
                } == true
            if (haveEnabledParticipant) {
                MixpanelBoardTrack.logDisableDrawingPermissionAll()
                updateDrawingPermissionForAll(false)
                AnalyticsUtils.logEvent("presence_disable_participants_drawing")
            } else {
                MixpanelBoardTrack.logEnableDrawingPermissionAll()
                updateDrawingPermissionForAll(true)
                AnalyticsUtils.logEvent("presence_enable_participants_drawing")
            }
        }

        override fun onRenameBoard() {
            LogUtils.log(this, "onRenameBoard")
            InputDialog.newInstance(
                viewModel.board.id,
                viewModel.board.name,
                InputDialog.Item.BOARD,
                0
            ).show(childFragmentManager, InputDialog::class.java.simpleName)
        }

        override fun onExportPdf() {
            LogUtils.log(this, "onExportPdf")
            MixpanelBoardTrack.logBoardExportPDFClick()
            viewModel.exportPdf()
        }

        override fun onFinishSessionClick() {
            LogUtils.log(this, "onFinishSessionClick")
            MixpanelBoardTrack.logFinishSessionClick()
            activity?.application?.let { application ->
                SessionTaskExecutor.getInstance(application)
                    .stopSession(-1, null)
            }
        }

        override fun onScreenRecord() {
            LogUtils.log(this, "onScreenRecord")
            MixpanelBoardTrack.logRecordingButtonClick("More Menu")
            checkAndStartScreenRecording()
        }

        override fun onChatClick() {
            LogUtils.log(this, "onChatClick")
            if (!chatOptionEnabled)
                return
            if (isChatOpen())
                closeChat()
            else {
                MixpanelBoardTrack.logChatOpenButtonClick("More Menu")
                openChat()
            }

        }

        override fun onShareClick() {
            LogUtils.log(this, "onShareClick")
            MixpanelBoardTrack.logShareButtonClick()
            onShareButtonClick()
        }

        override fun onReShareClick() {
            LogUtils.log(this, "onReShareClick")
            MixpanelBoardTrack.logReShareButtonClick()
            AnalyticsUtils.logEvent("finished_session_reshare")
            prepareBroadcast()
        }

        override fun onDuplicateClick() {
            LogUtils.log(this, "onDuplicateClick")
            AnalyticsUtils.logEvent("finished_session_copy")
            MixpanelBoardTrack.logBoardDuplicateButtonClick()
            // The copy is requested and the board is left right away, without waiting for the
            // result.
            syncTaskExecutor.copyBoard(viewModel.board.id, 1)
            exitBoard()
        }

        override fun onChooseBackground() {
            LogUtils.log(this, "onChooseBackground")
            pageSettingsViewModel.setPageSettingsChangeListener { backgroundType, backgroundColor ->
                drawingFragment.updateBackgroundAction(backgroundColor, backgroundType)
                savePageThumbnail()
            }
            MixpanelBoardTrack.logOpenPageSettingsClick()
            this@BoardFragment.navigate(
                R.id.board_fragment_container,
                PageSettingsDialog.newInstance(
                    drawingFragment.backgroundType,
                    drawingFragment.backgroundColor
                ),
                childFragmentManager,
                true
            )
        }

        override fun onFollowerModeClick() {
            // isPageNavigationEnabled must already hold a value; the click sends its inverse.
            val isEnabled = !viewModel.isPageNavigationEnabled.value!!
            LogUtils.log(this, "onPageNavigationStateChange change state to = $isEnabled")
            if (isEnabled) {
                MixpanelBoardTrack.logEnablePageNavigation("More Menu")
            } else
                MixpanelBoardTrack.logDisablePageNavigation("More Menu")
            sessionTaskExecutor.setNavigationEnabled(isEnabled)
        }
    }

    private val recorderServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            LogUtils.log(this, "Recorder service connected")
            // A connection that arrives below STARTED is ignored. recorderService stays null and
            // no listener is attached.
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return

            recorderService = (service as RecorderService.LocalBinder).service
            recorderService!!.setListener(recorderListener)
            setScreenRecorderUIState(recorderService!!.state)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            LogUtils.log(this, "Recorder service disconnected")
            recorderService = null
        }
    }

    private val recorderListener = object : RecorderService.Listener {
        override fun onStateChanged(state: Int) {
            setScreenRecorderUIState(state)
        }
    }

    private val pagesConsumer = object : SessionManager.PagesConsumer {
        override fun onPageAdd(page: PageEntity) {
            // Page list events are ignored while the page picker option is disabled.
            if (!pagePickerOptionEnabled) return
            pagePickerFragment?.addPage(page)
            updatePageButtonsState()
        }

        override fun onPageUpdate(page: PageEntity) {
            // Only the page on screen redraws its background and refreshes its thumbnail.
            if (page.number == drawingFragment.currentPageNumber) {
                drawingFragment.updateBackgroundAction(page.getUsedColor(), page.backgroundType)
                savePageThumbnail()
            }
        }

        override fun onPageRemoved(page: PageEntity) {
            if (!pagePickerOptionEnabled) return
            pagePickerFragment?.run {
                removePage(page)
                // Only removing the page on screen forces a jump. If there is no last active page
                // action, the jump, the flag and the button update are all skipped.
                if (page.number == drawingFragment.currentPageNumber) {
                    val action = ActionManager.getLastActivePageAction(viewModel.board.id) ?: return
                    jumpToPage(action.pageNumber!!)
                    // The flag is set when the removed page is the one the last active page action
                    // points at. It lets the next onActivePageChanged through for a participant in
                    // follower mode, and is cleared there.
                    isParticipantsPageDeleted = page.number == action.pageNumber
                }
                updatePageButtonsState()
            }
        }

        override fun onChangeOrders(orders: List<Int>) {
            if (!pagePickerOptionEnabled) return
            pagePickerFragment?.reorderPages(orders)
            updatePageButtonsState()
        }

        override fun onActivePageChanged(pageNumber: Int) {
            // With page navigation enabled, a non-owner ignores active-page changes unless their
            // page was just deleted. The owner always follows.
            if (!viewModel.isOwner && viewModel.isPageNavigationEnabled.value!! && !isParticipantsPageDeleted)
                return
            BoardProperties.setPageNumber(pageNumber)
            if (pagePickerOptionEnabled) {
                pagePickerFragment?.selectPage(pageNumber)
                updatePageButtonsState()
            }
            drawingFragment.changePage(pageNumber)
            isParticipantsPageDeleted = false
        }
    }

    // Results

    private val takePhotoLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { isSuccess ->
        if (!isSuccess) return@registerForActivityResult
        // TakePicture wrote to the temp image file, which is checked again before it is used as an
        // image.
        val tempImageActionFile = FileManager.getTempImageActionFile(requireContext())
        if (tempImageActionFile.exists()) {
            val image = Uri.fromFile(tempImageActionFile)
            viewModel.setActiveTool(ImageTool(image, null, false))
        } else {
            showToast(R.string.error_file_not_found, true)
        }
    }

    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // A cancelled pick returns no data and is ignored.
        val uri = it.data?.data ?: return@registerForActivityResult
        if (uri.isUriValid(requireActivity())) {
            viewModel.setActiveTool(ImageTool(uri, null, false))
        } else {
            showSnackbar(R.string.error_file_not_found)
        }
    }

    private val screenRecordingLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // Recording starts only when the result is OK and carries the projection data intent.
        val data: Intent = it.data ?: return@registerForActivityResult
        if (it.resultCode == Activity.RESULT_OK) {
            RecorderService.startRecording(
                requireContext(), it.resultCode,
                data,
                viewModel.board.id, viewModel.board.name,
                viewModel.board.groupId
            )
        }
    }

    private val pdfImportLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (it.resultCode == Activity.RESULT_OK) {
            it.data?.data?.let { fileUri ->
                importPdf(fileUri)
            }
        }
    }

    /**
     * Selects which options panel switchToDrawingOption shows.
     */
    enum class ToolOption {
        CURSOR, FREE_LINE,
        SHAPE, TEXT,
        ERASE, MATH, IMAGE
    }
}
