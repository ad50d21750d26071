package com.zalrorex.liveboard.pages.fragments

import android.view.View
import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.colors.ColorPickerDialog
import com.zalrorex.liveboard.databinding.FragmentBoardBinding
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.manager.MessageManager
import com.zalrorex.liveboard.pages.BoardMoreMenuDialog
import com.zalrorex.liveboard.pages.DrawingFragment
import com.zalrorex.liveboard.pages.ExportPdfDialog
import com.zalrorex.liveboard.pages.ImportPdfInBoardDialog
import com.zalrorex.liveboard.pages.PDFViewerDialog
import com.zalrorex.liveboard.pages.StopRecordingDialog
import com.zalrorex.liveboard.pages.dialogs.DeleteDialog
import com.zalrorex.liveboard.pages.dialogs.InputDialog
import com.zalrorex.liveboard.pages.dialogs.StartCallPreviewDialog
import com.zalrorex.liveboard.pages.dialogs.StopRecordingForCallDialog
import com.zalrorex.liveboard.pages.dialogs.WarningDialog
import com.zalrorex.liveboard.pages.extensions.setChildViewVisible
import com.zalrorex.liveboard.pages.fragments.assessment.board.UiState
import com.zalrorex.liveboard.pages.screens.BoardMoreMenuPopup
import com.zalrorex.liveboard.pages.screens.ToolsToolbarScreen
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferences
import com.zalrorex.liveboard.persistence.sharedPreferences.Settings
import com.zalrorex.liveboard.services.conference.CallState
import com.zalrorex.liveboard.viewmodel.BoardViewModel
import com.zalrorex.liveboard.widget.BoardMoreMenu

/**
 * Board screen that switches toolbars, drawing, chat and page navigation by board state, and
 * receives the callbacks of its dialogs and child fragments.
 */
class BoardFragment : Fragment(), ColorPickerDialog.Listener, StopRecordingDialog.Listener, InputDialog.Listener,
    StartCallPreviewDialog.Listener, WarningDialog.Listener, PDFViewerDialog.Listener, ImportPdfInBoardDialog.Listener, PagePickerFragment.Listener,ExportPdfDialog.Listener,
    EditFormulaFragment.Listener, EditGraphFragment.Listener, StopRecordingForCallDialog.Listener, DeleteDialog.Listener {

    companion object {
        fun newInstance() = BoardFragment()
    }

    /**
     * Null whenever no view is bound, so UI updates go through binding?.let and are skipped in
     * that case.
     */
    private var binding: FragmentBoardBinding? = null

    private var boardMoreMenu: BoardMoreMenu? = null

    private var isTablet: Boolean = false
    private var pagePickerOptionEnabled = false
    private lateinit var drawingFragment: DrawingFragment
    private var pagePickerFragment: PagePickerFragment? = null
    private lateinit var sessionTaskExecutor: SessionTaskExecutor

    private lateinit var settings: Settings
    private lateinit var accountPreferences: AccountPreferences
    private lateinit var toolsToolbarScreen: ToolsToolbarScreen

    private fun enablePagePickerOption() {

        pagePickerOptionEnabled = true
        binding?.let { binding ->
            if (isTablet && !resources.getBoolean(R.bool.is_landscape)) {
                viewModel.updateDrawingToolCoordinateEvent()
            } else {
                setPreviousPageButtonVisible(binding, true)
                setNextPageButtonVisible(binding, true)
                // The pointer button is shown only on tablets.
                binding.toolsToolbar?.pointerButton?.visibility = if (isTablet) View.VISIBLE else View.GONE
                viewModel.activeToolLive.value?.let { activeTool -> toolsToolbarScreen.updateSelectTool(activeTool) }
            }

            setPagePickerButtonVisible(binding, true)
        }

        // This runs on every qualifying state change. Looking up the existing picker by tag means
        // it is reused instead of added again.
        val pagePickerFragment =
            (childFragmentManager.findFragmentByTag(
                PagePickerFragment::class.simpleName
            ) as PagePickerFragment?) ?: PagePickerFragment.newInstance(
                viewModel.board.id
            ).also {
                // commitNow attaches the picker synchronously, so it is in place before the
                // observer is added and selectPage is called on it.
                childFragmentManager.beginTransaction()
                    .replace(
                        R.id.pagePickerFragmentContainer,
                        it,
                        PagePickerFragment::class.simpleName
                    )
                    .commitNow()
            }
        this.pagePickerFragment = pagePickerFragment

        // Once the picker has started, jump to the participant's active page a single time
        pagePickerFragment.lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            @Keep()
            fun onCreate() {
                // A negative page number means there is no active participant page, so no jump is
                // made.
                val pageNumber = viewModel.participantActivePageNumber.value.toInt()
                val isEnabled = viewModel.isPageNavigationEnabled.value
                if (pageNumber >= 0 && isEnabled) {
                    pagePickerFragment.selectPage(pageNumber)
                    drawingFragment.changePage(
                        pageNumber
                    )
                    updatePageButtonsState()
                }
                // The page buttons are refreshed even when no jump happens.
                updatePageButtonsState()

                // Removing the observer keeps later restarts of the picker from jumping again.
                pagePickerFragment.lifecycle.removeObserver(this)
            }
        })
    }

    private fun initViews(binding: FragmentBoardBinding) {
        // More menu: popup on tablets, dialog on phones
        boardMoreMenu = if (isTablet)
            BoardMoreMenuPopup(
                requireActivity(),
                binding.moreMenuPopUp!!
            )
        else
            BoardMoreMenuDialog(requireActivity())
        binding.expandBtnContainer?.apply {
            // Shown only to the owner of a board that is not finished.
            visibility = if (viewModel.isOwner && !viewModel.board.isFinished) View.VISIBLE else View.GONE
        }
    }


    /**
     * Returns the binding it was given, or null if none is bound. If the view is already gone,
     * nothing is updated but the binding is still returned.
     */
    private fun setBoardUiState(boardState: BoardViewModel.BoardState): FragmentBoardBinding? {

        binding?.let { binding ->
            if (view == null) return@let
            updateCallUiState()
            showCollaborationBarIfNeeded()
            val currentAccount = accountPreferences.currentAccount
            if (boardState.isInSession()) {
                val boardOptions = sessionTaskExecutor.sessionManager.boardOptions
                val isChatEnabled: Boolean = boardOptions.chatEnabled
                setChatEnabled(isChatEnabled)
                // The chat option is enabled when the session allows chat or any account is signed
                // in.
                if (isChatEnabled || currentAccount != null) {
                    enableChatOption()
                }
            }

            // Requires initViews to have run first; otherwise this throws.
            boardMoreMenu!!.updateButtonsState(boardState)

            // The view model gets the new state before the drawing section reads paperUiState.
            viewModel.setBoardUiState(boardState)

        // Drawing View Section
        when {
            // While the paper is open, it takes priority and the drawing section leaves every
            // control unchanged, whatever the board state.
            viewModel.paperUiState.value == UiState.OPENED -> {
                // Do Nothing
            }
            // The branches are checked in order, so only the first match applies.
            boardState == BoardViewModel.BoardState.NOT_SHARED -> {
                drawingFragment.setDrawingEnabled(true)
                binding.toolbar?.inviteButton?.visibility = View.GONE
                binding.toolbar?.startCallButton?.visibility = View.GONE
                toolsToolbarScreen.setVisible(true)
                binding.toolsToolbar?.drawingTool?.visibility = View.VISIBLE
                updateAssessmentButtonVisible(binding, false)
                enablePagePickerOption()
            }

            boardState == BoardViewModel.BoardState.HOST -> {
                binding.toolbar?.inviteButton?.visibility = View.VISIBLE
                // The start call button is hidden while a call is connected.
                val isVisible = liveKitViewModel.state != CallState.CONNECTED
                binding.toolbar?.mediaContainer?.apply {
                    setChildViewVisible(this, binding.toolbar.startCallButton, isVisible)
                }
                binding.toolbar?.mediaContainer?.apply {
                    setChildViewVisible(this, binding.toolbar.inviteButton, true)
                }
                toolsToolbarScreen.setButtonsEnabled(true, viewModel.activeTool)
                drawingFragment.setDrawingEnabled(true)
                toolsToolbarScreen.setVisible(true)
                binding.toolsToolbar?.drawingTool?.visibility = View.VISIBLE
                enablePagePickerOption()
            }

            boardState == BoardViewModel.BoardState.FINISHED -> {
                binding.toolbar?.inviteButton?.visibility = View.GONE
                binding.toolbar?.mediaContainer?.apply {
                    setChildViewVisible(this, binding.toolbar.startCallButton, false)
                }
                updateAssessmentButtonVisible(binding, false)
                // This ownership check compares account ids directly rather than using
                // viewModel.isOwner.
                val isOwner = settings.currentAccountId == viewModel.board.ownerId
                // On a finished board, chat stays reachable if messages exist, the user owns the
                // board, or the board had chat enabled.
                if (MessageManager.hasMessages(viewModel.board.id) || isOwner || viewModel.board.isChatEnabled) {
                    enableChatOption()
                }
                enablePagePickerOption()
                // A finished board is read-only. The tools are disabled and no tool is passed as
                // active.
                toolsToolbarScreen.setButtonsEnabled(false, null)
                drawingFragment.setDrawingEnabled(false)
            }

                boardState == BoardViewModel.BoardState.JOINED_CAN_DRAW -> {
                    if (isTablet) {
                        binding.toolbar?.moreMenuButton?.visibility = View.GONE
                    } else {
                        binding.toolbar?.mediaContainer?.apply {
                            setChildViewVisible(
                                this,
                                binding.toolbar.startCallButton,
                                false
                            )
                        }
                    }
                    drawingFragment.setDrawingEnabled(true)
                    toolsToolbarScreen.setVisible(true)
                    binding.toolsToolbar?.drawingTool?.visibility = View.VISIBLE
                    // Joined participants get page navigation only when the host allows it.
                    if (viewModel.isPageNavigationEnabled.value) {
                        enablePagePickerOption()
                        updatePageButtonsState()
                    }
                }

                boardState == BoardViewModel.BoardState.JOINED -> {
                    if (isTablet) {
                        binding.toolbar?.moreMenuButton?.visibility = View.GONE
                        // On tablets the tools toolbar stays visible and only the drawing tool is
                        // hidden. On phones the whole toolbar is hidden.
                        binding.toolsToolbar?.drawingTool?.visibility = View.GONE
                    } else {
                        toolsToolbarScreen.setVisible(false)
                        binding.toolbar?.mediaContainer?.apply {
                            setChildViewVisible(
                                this,
                                binding.toolbar.startCallButton,
                                false
                            )
                        }
                    }
                    drawingFragment.setDrawingEnabled(false)
                    if (viewModel.isPageNavigationEnabled.value) {
                        enablePagePickerOption()
                        updatePageButtonsState()
                    }
                }
            }
        }
        return binding
    }

    private fun setNextPageButtonVisible(binding: FragmentBoardBinding, isVisible: Boolean) {
        binding.toolsToolbar.nextPageButton?.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    private fun setPagePickerButtonVisible(binding: FragmentBoardBinding, isVisible: Boolean) {
        binding.toolsToolbar.pagePickerButton?.visibility =
            if (isVisible) View.VISIBLE else View.GONE
        binding.toolbar?.pagePickerButton?.visibility =
            if (isVisible) View.VISIBLE else View.GONE
    }

    private fun setPagePickerLayoutVisible(binding: FragmentBoardBinding, isVisible: Boolean) {
        // The picker layout is always hidden while the paper is open, whatever the caller asks
        // for.
        val isVisible2 = if (viewModel.paperUiState.value == UiState.OPENED) false else isVisible
        binding.toolsToolbar.pagePickerContainer?.visibility =
            if (isVisible2) View.VISIBLE else View.GONE
        binding.toolbar?.pagePickerContainer?.visibility =
            if (isVisible2) View.VISIBLE else View.GONE
        // The coordinate event is raised on every call, whether the layout was shown or hidden.
        viewModel.updateDrawingToolCoordinateEvent()
    }

    private fun setPreviousPageButtonVisible(binding: FragmentBoardBinding, isVisible: Boolean) {
        binding.toolsToolbar.previousPageButton?.visibility =
            if (isVisible) View.VISIBLE else View.GONE
    }

}
