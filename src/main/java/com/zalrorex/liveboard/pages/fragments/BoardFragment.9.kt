package com.zalrorex.liveboard.pages.fragments

import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.FormulaTool
import com.zalrorex.liveboard.actions.GraphTool
import com.zalrorex.liveboard.colors.ColorPickerDialog
import com.zalrorex.liveboard.databinding.FragmentBoardBinding
import com.zalrorex.liveboard.databinding.LayoutBoardTopBarBinding
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.data.Assessment
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.domain.manager.UiResponse
import com.zalrorex.liveboard.pages.BoardMoreMenuDialog
import com.zalrorex.liveboard.pages.DrawingFragment
import com.zalrorex.liveboard.pages.ExportPdfDialog
import com.zalrorex.liveboard.pages.ImportPdfInBoardDialog
import com.zalrorex.liveboard.pages.LeaveSessionDialog
import com.zalrorex.liveboard.pages.PDFViewerDialog
import com.zalrorex.liveboard.pages.StopRecordingDialog
import com.zalrorex.liveboard.pages.dialogs.DeleteDialog
import com.zalrorex.liveboard.pages.dialogs.InputDialog
import com.zalrorex.liveboard.pages.dialogs.StartCallPreviewDialog
import com.zalrorex.liveboard.pages.dialogs.StopRecordingForCallDialog
import com.zalrorex.liveboard.pages.dialogs.WarningDialog
import com.zalrorex.liveboard.pages.extensions.collectInLifecycle
import com.zalrorex.liveboard.pages.extensions.navigateWithoutAddStackIfNotExist
import com.zalrorex.liveboard.pages.extensions.setChildViewVisible
import com.zalrorex.liveboard.pages.fragments.assessment.ContentType
import com.zalrorex.liveboard.pages.fragments.assessment.board.AssessmentBoardFragment
import com.zalrorex.liveboard.pages.screens.CallNotificationScreen
import com.zalrorex.liveboard.persistence.models.analytic.BoardOpenType
import com.zalrorex.liveboard.persistence.room.entity.ParticipantEntity
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferences
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.services.RecorderService
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.viewmodel.BoardViewModel
import com.zalrorex.liveboard.widget.BoardMoreMenu
import kotlinx.coroutines.launch
import org.json.JSONObject

class BoardFragment :
    Fragment(),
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
    private var binding: FragmentBoardBinding? = null

    private lateinit var drawingFragment: DrawingFragment

    var pagePickerFragment: PagePickerFragment? = null

    private var recorderService: RecorderService? = null

    private lateinit var sessionTaskExecutor: SessionTaskExecutor

    private var boardMoreMenu: BoardMoreMenu? = null

    private val accountPreferences: AccountPreferences

    private val callNotificationScreen: CallNotificationScreen
    private val participantsObs: Observer<List<ParticipantEntity>>
    private val eventListener: BoardFragmentEventListener
    private val messageNotificationConsumer: BoardFragmentMessageNotificationConsumer

    enum class CallUIState {
        HIDDEN,
        IDLE,
        LIVEKIT_CALL_STARTED,
        IN_LIVEKIT_CALL,
    }

    /**
     * The old page number is read before changePage below moves the drawing to the new page. A
     * missing thumbnail for that old page is saved first, but only when the viewer is not the
     * owner.
     */
    override fun onSelectPage(number: Int) {
        val oldPage = this.drawingFragment.currentPageNumber
        val fileFM = FileManager.getInstance(requireContext())
        val existingFile = fileFM.getPageThumbnail(this.viewModel.board.id, oldPage)
        if (!existingFile.exists() && !this.viewModel.isOwner()) {
            this.savePageThumbnail()
        }
        this.sessionTaskExecutor.sessionManager.resetDownloadImageFilePriority(this.viewModel.board.id, number)
        // Requires pagePickerFragment to be set by now; a null here throws.
        this.pagePickerFragment!!.selectPage(number)
        this.drawingFragment.changePage(number)
        this.viewModel.setParticipantCurrentPageNumber(number)
        this.updatePageButtonsState()
    }

    override fun onApplyFormula(formula: String, color: Int) {
        val tool = this.viewModel.activeTool
        // The tool is replaced only when it is not already a FormulaTool, so an active formula
        // tool instance is kept.
        if (tool !is FormulaTool) {
            this.viewModel.activeTool = FormulaTool()
        }
        this.drawingFragment.formulaInput = formula
        this.drawingFragment.updateCurrantActionColor(color)
    }

    override fun onApplyGraph(graphState: JSONObject, base64Image: String, imageMimeType: String) {
        val tool = this.viewModel.activeTool
        // The tool is replaced only when it is not already a GraphTool, so an active graph tool
        // instance is kept.
        if (tool !is GraphTool) {
            this.viewModel.activeTool = GraphTool()
        }
        this.drawingFragment.setGraphState(graphState, base64Image)
    }

    private fun onShareButtonClick() {
        val isSharing = this.isLiveSessionConnected()
        // While connected, the button leaves the session and tells the dialog whether a call is
        // active. Otherwise it starts sharing.
        if (isSharing) {
            LogUtils.log(this, "onStopSessionClick")
            LeaveSessionDialog.newInstance(this.liveKitViewModel.isInCall())
                .show(childFragmentManager, LeaveSessionDialog::class.simpleName)
        } else {
            LogUtils.log(this, "onShareClick")
            MixpanelService.logEvent("Share Button Click")
            this.prepareBroadcast()
        }
    }

    private fun attachSession() {
        val sm = this.sessionTaskExecutor.sessionManager
        sm.addEventListener(this.eventListener)
        sm.messageNotificationConsumer = this.messageNotificationConsumer
        // The observer is bound to this fragment's lifecycle, not the view's.
        this.viewModel.participantsLiveData.observe(
            this,
            this.participantsObs
        )
    }

    /**
     * Counterpart of attachSession. It clears the session listener and consumer and removes
     * leftover pointer dots from the drawing.
     */
    private fun detachSession() {
        val sm = this.sessionTaskExecutor.sessionManager
        sm.removeEventListener(this.eventListener)
        sm.messageNotificationConsumer = null
        this.drawingFragment.removeAllPointerDotActions()
    }

    /**
     * A shared board that is still live but disconnected is reopened only if it has a serverId.
     * Without one the state is treated as broken and the board is closed.
     */
    private fun updateBoardUiState() {
        if (this.viewModel.board.isShared() && !this.viewModel.board.isFinished()) {
            val isSharing = this.isLiveSessionConnected()
            if (!isSharing) {
                if (this.viewModel.board.serverId != null) {
                    this.sessionTaskExecutor.openSession(this.viewModel.board.id, BoardOpenType.Unknown)
                } else {
                    LogUtils.log(this, "Incorrect board state dropping out")
                    this.exitBoard()
                }
            } else {
                if (this.viewModel.isOwner()) {
                    this.setBoardUiState(BoardViewModel.BoardState.HOST)
                } else {
                    // Joined participants get the drawing state only when the session participant
                    // has drawing enabled.
                    val state =
                        if (this.sessionTaskExecutor.sessionManager.participant.isDrawingEnabled) {
                            BoardViewModel.BoardState.JOINED_CAN_DRAW
                        } else {
                            BoardViewModel.BoardState.JOINED
                        }
                    this.setBoardUiState(state)
                }
            }
        } else if (this.viewModel.board.isFinished()) {
            this.setBoardUiState(BoardViewModel.BoardState.FINISHED)
        } else {
            this.setBoardUiState(BoardViewModel.BoardState.NOT_SHARED)
        }
    }

    /**
     * Order of checks sets precedence: being in the call wins over a call merely running, and with
     * no call running only the owner sees the idle start option. Non-owners get HIDDEN.
     */
    private fun updateCallUiState() {
        if (this.view == null) {
            return
        }
        if (!this.isLiveSessionConnected()) {
            this.setCallState(CallUIState.HIDDEN)
        } else {
            val conference = this.sessionTaskExecutor.sessionManager.conference
            val isCallStarted = conference != null && conference.isCallStarted()
            if (this.liveKitViewModel.isInCall()) {
                this.setCallState(CallUIState.IN_LIVEKIT_CALL)
            } else if (isCallStarted) {
                this.setCallState(CallUIState.LIVEKIT_CALL_STARTED)
            } else if (this.viewModel.isOwner()) {
                this.setCallState(CallUIState.IDLE)
            } else {
                this.setCallState(CallUIState.HIDDEN)
            }
        }
    }

    /**
     * Returns quietly when the fragment is not attached to a context.
     */
    private fun setCallState(state: CallUIState) {
        if (this.context == null) {
            return
        }
        when (state) {
            CallUIState.LIVEKIT_CALL_STARTED -> {
                this.callNotificationScreen.show()
            }

            CallUIState.HIDDEN -> {
                this.callNotificationScreen.hide()
                this.updateTopBarChildrenAfterCall()
                // Matches the exact class only, so a subclass of StartCallPreviewDialog would stay
                // open.
                val startCallDialog = this.childFragmentManager.fragments.find { fr ->
                    fr.javaClass == StartCallPreviewDialog::class.java
                } as? DialogFragment
                startCallDialog?.dismiss()
            }

            else -> {
                this.callNotificationScreen.hide()
            }
        }
    }

    /**
     * A null assessment leaves the UI unchanged. Owners always open the Tutor view. For
     * non-owners, a started assessment hides the assessment button and maps to ToStart; any other
     * state maps to Finished.
     */
    private fun updateAssessmentUiState(assessment: Assessment?) {
        if (assessment == null) {
            return
        }
        val type = if (this.viewModel.isOwner()) {
            ContentType.Tutor
        } else {
            if (assessment.isStarted()) {
                this.binding?.updateAssessmentButtonVisible(setVisible = false)
                ContentType.Student.ToStart
            } else {
                ContentType.Student.Finished
            }
        }
        this.viewModel.viewModelScope.launch {
            val response = this@BoardFragment.viewModel.getAssessmentToOpen(assessment.id)
            // Only a successful lookup opens the assessment screen; any other response is dropped
            // without feedback.
            if (response is UiResponse.Success) {
                val newFragment = AssessmentBoardFragment()
                val fm = childFragmentManager
                this@BoardFragment.navigateWithoutAddStackIfNotExist(R.id.assessment_container, newFragment, fm, bundleOf(
                    "arg.template" to assessment.id,
                    "arg.content_type" to type,
                ))
            }
        }
    }

    /**
     * Returns null when there is no view binding or no toolbar. The start call button and the
     * recording entry are shown only while the board state is HOST.
     */
    private fun updateTopBarChildrenAfterCall(): LayoutBoardTopBarBinding? {
        val binding = this.binding ?: return null
        val bindingTopBar = binding.toolbar ?: return null
        val isHost = this.viewModel.boardUiState.value == BoardViewModel.BoardState.HOST
        setChildViewVisible(
            parentView = bindingTopBar.mediaContainer,
            childView = bindingTopBar.startCallButton,
            visible = isHost,
        )
        (this.boardMoreMenu as? BoardMoreMenuDialog)?.setRecordingVisible(isHost)
        return bindingTopBar
    }

    private fun updateBalloonVisibility(): FragmentBoardBinding? {
        val binding = this.binding ?: return null
        val account = this.accountPreferences.getCurrentAccount()
        // The tour hook is wired only for the owner of an account that has not passed the product
        // tour.
        if (account != null && !account.isPassedProductTour() && this.viewModel.isOwner()) {
            // Each call gets its own flag. Drawing for all is switched off at Step4 only if it was
            // on when Step3 was reached.
            var isWasEnableDrawing = false
            // The collection is tied to the view lifecycle, so it ends with the view.
            this.viewModel.getCurrentStep().collectInLifecycle(
                this.viewLifecycleOwner,
                Lifecycle.State.CREATED,
            ) { step ->
                if (step == ProductTourStep.Step3) {
                    if (this@BoardFragment.viewModel.isDrawingEnabled()) {
                        isWasEnableDrawing = true
                    }
                } else if (step == ProductTourStep.Step4 && isWasEnableDrawing) {
                    this@BoardFragment.viewModel.disableDrawingForAll()
                }
            }
        }

        return binding
    }

    private fun resetScreenRecorderUIState() {
        // Without a recorder service the recorder UI is left unchanged.
        val recorderState = this.recorderService?.state ?: return
        this.setScreenRecorderUIState(recorderState)
    }
}
