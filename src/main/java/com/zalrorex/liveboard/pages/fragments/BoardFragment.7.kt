package com.zalrorex.liveboard.pages.fragments

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.zalrorex.liveboard.colors.ColorPickerDialog
import com.zalrorex.liveboard.databinding.FragmentBoardBinding
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.pages.BoardMoreMenuDialog
import com.zalrorex.liveboard.pages.ExportPdfDialog
import com.zalrorex.liveboard.pages.ImportPdfInBoardDialog
import com.zalrorex.liveboard.pages.PDFViewerDialog
import com.zalrorex.liveboard.pages.StopRecordingDialog
import com.zalrorex.liveboard.pages.dialogs.DeleteDialog
import com.zalrorex.liveboard.pages.dialogs.InputDialog
import com.zalrorex.liveboard.pages.dialogs.StartCallPreviewDialog
import com.zalrorex.liveboard.pages.dialogs.StopRecordingForCallDialog
import com.zalrorex.liveboard.pages.dialogs.WarningDialog
import com.zalrorex.liveboard.pages.extensions.collect
import com.zalrorex.liveboard.pages.extensions.collectInLifecycle
import com.zalrorex.liveboard.pages.extensions.contains
import com.zalrorex.liveboard.pages.extensions.isLandscape
import com.zalrorex.liveboard.pages.fragments.assessment.board.AssessmentBoardFragment
import com.zalrorex.liveboard.pages.fragments.assessment.board.UiState
import com.zalrorex.liveboard.pages.screens.erase.EraseOptionsScreen
import com.zalrorex.liveboard.pages.screens.freeline.FreeLineOptionsScreen
import com.zalrorex.liveboard.pages.viewModels.ActionType
import com.zalrorex.liveboard.services.conference.CallState
import com.zalrorex.liveboard.viewmodel.BoardViewModel
import com.zalrorex.liveboard.widget.BoardMoreMenu
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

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
    enum class CallUIState {
        HIDDEN,
        IDLE,
        LIVEKIT_CALL_STARTED,
        IN_LIVEKIT_CALL,
    }

    private var binding: FragmentBoardBinding? = null

    private lateinit var sessionTaskExecutor: SessionTaskExecutor

    private val freeLineOptions = FreeLineOptionsScreen()
    private val eraserOptions = EraseOptionsScreen()

    private var chatOptionEnabled: Boolean = false

    private var boardMoreMenu: BoardMoreMenu? = null
    var isTablet: Boolean = false

    /**
     * Observers are bound to viewLifecycleOwner, which throws if there is no view. Each one reads
     * binding through a null check, so a late event does nothing.
     */
    private fun initObservers() = getViewModel().run {
        closePagePickerEvent.collect(viewLifecycleOwner) { closePagePicker() }
        openCloseAssessmentPickerEvent.collect(viewLifecycleOwner) { open ->
            if (open) binding?.run { openAssessmentPicker(this) } else closeAssessmentPicker()
        }
        collaborationMenuEvent.collect(viewLifecycleOwner) {
            boardMoreMenu?.show()
        }
        openPdfExportEvent.collect(viewLifecycleOwner) { sessionId ->
            startExportProcess(sessionId)
        }

        // Both option screens share one ratio, and it is delivered only while the view is at least
        // STARTED.
        getViewModel().ratio.collectInLifecycle(viewLifecycleOwner, Lifecycle.State.STARTED) { ratio ->
            freeLineOptions.setRatio(ratio)
            eraserOptions.setRatio(ratio)
        }

        paperUiState.collect(viewLifecycleOwner) { state ->
            when (state) {
                UiState.OPENED -> {
                    // If AssessmentBoardFragment is already a child, the OPENED state is pushed
                    // back to the view model; otherwise the board state is restored instead. The
                    // cast throws if boardUiState holds anything other than a BoardState.
                    if (childFragmentManager.contains(AssessmentBoardFragment::class)) {
                        getViewModel().updatePaperUiState(UiState.OPENED)
                    } else {
                        setBoardUiState(this.boardUiState.value as BoardViewModel.BoardState)
                    }
                }
                UiState.CLOSED -> {
                    // onExpandButtonClick toggles, so it is only called while expanded; otherwise
                    // closing the paper would expand the panel.
                    if (getCollaborationViewModel().isExpanded.value) {
                        getCollaborationViewModel().onExpandButtonClick()
                    }
                }
                else -> Unit
            }
        }
        assessmentButtonVisibility.collect(viewLifecycleOwner) { visible ->
            binding?.run {
                updateAssessmentButtonVisible(this, visible)
            }
        }
        lastDrawingToolBarCoordinateUpdate.collect(viewLifecycleOwner) {
            // The drawing toolbar is repositioned only on tablets in portrait.
            if (isTablet && !isLandscape) updateDrawingToolPosition()
        }

        // The badge is observed only for the owner, so other users never see it change.
        if (getViewModel().isOwner()) {
            showAssessmentBadge.collect(viewLifecycleOwner) { showBadge ->
                binding?.toolsToolbar?.badgeNew?.visibility = if (showBadge) View.VISIBLE else View.GONE
                binding?.toolbar?.badgeNew?.visibility = if (showBadge) View.VISIBLE else View.GONE
            }
        }
        getCollaborationViewModel().run {
            // The expand button and option events are wired only on tablets.
            if (isTablet) {
                isExpanded.collect(viewLifecycleOwner) { expanded ->
                    binding?.expandButton?.isSelected = expanded
                }
                clickedOptionsEvent.collect(viewLifecycleOwner) {
                    when (it) {
                        ActionType.CALL -> onCallButtonClick()
                        ActionType.RECORD -> checkAndStartScreenRecording()
                        // CHAT is ignored until chatOptionEnabled is set; otherwise it toggles the
                        // chat.
                        ActionType.CHAT -> if (chatOptionEnabled) {
                            if (isChatOpen()) closeChat() else openChat()
                        }
                        else -> {}
                    }
                }
            }
        }
        getChatViewModel().onCloseChatClick.collect(viewLifecycleOwner) {
            closeChat()
        }
    }

    /**
     * This does nothing and returns null when the binding is gone.
     */
    private fun initAssessment() = binding?.apply {
        getViewModel().getAssessmentTemplates()
        updateAssessmentUiState(sessionTaskExecutor.sessionManager.assessment)
    }

    private fun initLiveKitCallViewModel() {
        getLiveKitViewModel().run {
            // Skip the current state and react only to later call state changes
            stateFlow.drop(1).onEach { state ->
                if (state == CallState.CONNECTED) {
                    // Only CONNECTED and IDLE change the button visibility and dismiss progress;
                    // other states leave both untouched.
                    updateStartCallAndRecordingButtonsVisibility(ActionType.HIDE)
                    dismissProgress()
                } else if (state == CallState.IDLE) {
                    updateStartCallAndRecordingButtonsVisibility(ActionType.SHOW)
                    dismissProgress()
                }
                val conference = sessionTaskExecutor.sessionManager.conference
                // A return to IDLE while the session's conference is still marked as started hides
                // the call UI for the owner; every other state change recomputes it.
                if (state == CallState.IDLE && conference != null && conference.isCallStarted && getViewModel().isOwner()) {
                    setCallState(CallUIState.HIDDEN)
                } else {
                    updateCallUiState()
                }
            }.launchIn(viewLifecycleOwner.lifecycleScope)
        }
    }

    /**
     * Any action other than SHOW hides both actions. The more menu is updated only when it is a
     * BoardMoreMenuDialog.
     */
    private fun updateStartCallAndRecordingButtonsVisibility(action: ActionType) {
        if (action == ActionType.SHOW) {
            getCollaborationViewModel().updateRecordingActionVisibility(action)
            getCollaborationViewModel().updateStartCallActionVisibility(action)
            (boardMoreMenu as? BoardMoreMenuDialog)?.setRecordingVisible(true)
        } else {
            getCollaborationViewModel().updateRecordingActionVisibility(ActionType.HIDE)
            getCollaborationViewModel().updateStartCallActionVisibility(ActionType.HIDE)
            (boardMoreMenu as? BoardMoreMenuDialog)?.setRecordingVisible(false)
        }
    }

}
