package com.zalrorex.liveboard.pages.fragments

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.colors.ColorPickerDialog
import com.zalrorex.liveboard.databinding.FragmentBoardBinding
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.domain.manager.ActionManager
import com.zalrorex.liveboard.pages.DrawingFragment
import com.zalrorex.liveboard.pages.ExportPdfDialog
import com.zalrorex.liveboard.pages.ImportPdfInBoardDialog
import com.zalrorex.liveboard.pages.PDFViewerDialog
import com.zalrorex.liveboard.pages.ProgressHandler
import com.zalrorex.liveboard.pages.StopRecordingDialog
import com.zalrorex.liveboard.pages.dialogs.DeleteDialog
import com.zalrorex.liveboard.pages.dialogs.InputDialog
import com.zalrorex.liveboard.pages.dialogs.StartCallPreviewDialog
import com.zalrorex.liveboard.pages.dialogs.StopRecordingForCallDialog
import com.zalrorex.liveboard.pages.dialogs.SubscriptionDialog
import com.zalrorex.liveboard.pages.dialogs.WarningDialog
import com.zalrorex.liveboard.pages.extensions.collectInLifecycle
import com.zalrorex.liveboard.pages.fragments.chat.ChatFragment
import com.zalrorex.liveboard.persistence.models.analytic.BoardOpenType
import com.zalrorex.liveboard.persistence.room.entity.ParticipantEntity
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferences
import com.zalrorex.liveboard.services.RecorderService
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.SerializableSparseIntArray
import com.zalrorex.liveboard.util.permission.PermissionDelegator
import com.zalrorex.liveboard.util.permission.getAudioPermission
import com.zalrorex.liveboard.util.permission.getCameraPermission
import com.zalrorex.liveboard.util.registerFragmentLifecycleLogger
import com.zalrorex.liveboard.util.showToast
import com.zalrorex.liveboard.viewmodel.BoardViewModel
import kotlinx.coroutines.flow.combine

class BoardFragment : Fragment(), ColorPickerDialog.Listener,
    StopRecordingDialog.Listener, InputDialog.Listener, StartCallPreviewDialog.Listener,
    WarningDialog.Listener, PDFViewerDialog.Listener,
    ImportPdfInBoardDialog.Listener, PagePickerFragment.Listener, ExportPdfDialog.Listener,
    EditFormulaFragment.Listener, EditGraphFragment.Listener, StopRecordingForCallDialog.Listener,
    DeleteDialog.Listener {

    companion object {

        fun newInstance() = BoardFragment()
    }

    //region Variables
    private lateinit var accountTaskExecutor: AccountTaskExecutor
    private lateinit var audioPermissionDelegatorForScreenRecording: PermissionDelegator

    private var binding: FragmentBoardBinding? = null
    private lateinit var cameraPermissionDelegator: PermissionDelegator
    private lateinit var drawingFragment: DrawingFragment
    private var initialLatestCreatedActionTime = 0L

    internal var isTablet = false
    private var isChatScreenOpen = false
    private var newFinished = false

    private var pageModified = false
    private lateinit var pagesCursorPosition: SerializableSparseIntArray
    private var participants: List<ParticipantEntity>? = null

    private var progressHandler: ProgressHandler? = null
    private var recorderService: RecorderService? = null

    private val recorderServiceConnection: ServiceConnection

    private lateinit var sessionTaskExecutor: SessionTaskExecutor

    private lateinit var syncTaskExecutor: SyncTaskExecutor

    private val accountPreferences: AccountPreferences
    //endregion

    private fun stopSessionConnection(exit: Boolean) {
        viewModel.updateStatusForAnalytic()
        // Set before the session is detached and kept in the saved state, so the finished flag
        // survives recreation.
        newFinished = true
        detachSession()
        // The chat is hidden only if it was ever added; its container is hidden along with it.
        childFragmentManager.findFragmentByTag(ChatFragment::class.simpleName)?.let {
            childFragmentManager.beginTransaction().hide(it)
                .commit()
            binding?.chatFragmentContainer?.isVisible = false
        }

        participants = null
        // Exiting leaves the board; otherwise the board stays open in the FINISHED state.
        if (exit) exitBoard() else setBoardUiState(BoardViewModel.BoardState.FINISHED)
    }

    private fun FragmentBoardBinding.updateAssessmentButtonVisible(
        setVisible: Boolean
    ) {

        // The toolbar binding is nullable, so this line does nothing when the layout has no
        // toolbar.
        toolbar?.assessmentButton?.isVisible = setVisible
        toolsToolbar.assessmentButton?.isVisible = setVisible

    }

    override fun onActionListener() {
        LogUtils.log(this, "Trying to clear the page")
        binding?.optionsLayout?.collapse()
        viewModel.resetActiveTool()
        drawingFragment.clear()
    }

    private fun updateDrawingPermissionForAll(isEnabled: Boolean) {
        accountPreferences.getCurrentAccount()?.let {
            // If the account can neither change drawing access nor upgrade, the call does nothing.
            if (it.canChangeDrawingAccess) sessionTaskExecutor.setDrawingEnabled(isEnabled)
            else if (it.isSubscriptionUpgradable()) {
                navigateToUpgradeDialog(SubscriptionDialog.Source.CONTROL_DRAWING_ACCESS)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // This is null when the host does not implement ProgressHandler.
        progressHandler = context as? ProgressHandler
        // The callback is tied to this fragment's lifecycle and enabled from the start, so Back
        // always goes to onBackPressed while the fragment is active.
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                onBackPressed()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerFragmentLifecycleLogger(this@BoardFragment)

        val application = requireActivity().application

        syncTaskExecutor = SyncTaskExecutor.getInstance(application).also {
            it.addObserver(this, syncTaskObs, 9)
        }

        sessionTaskExecutor = SessionTaskExecutor.getInstance(application).also {
            it.addObserver(this, sessionTaskObs)
        }

        accountTaskExecutor = AccountTaskExecutor.getInstance(application).also {
            it.addObserver(this, accountTaskObs)
        }

        viewModel.activeToolLive.observe(this, activeToolObserver)

        savedInstanceState?.let { bundle ->
            isChatScreenOpen = bundle.getBoolean("state.chat_window_open")
            newFinished = bundle.getBoolean("state.new_finished")
            initialLatestCreatedActionTime = bundle.getLong("state.initial_latest_created_action_time")
            pageModified = bundle.getBoolean("state.page_modified")
            // Both branches assign the lateinit pagesCursorPosition, so it is always set by the
            // time onCreate returns.
            pagesCursorPosition = bundle.getSerializable("state.cursor_positions") as SerializableSparseIntArray

            firstSessionServiceConnection = false

        } ?: kotlin.run {
            // This baseline is read only on a fresh open; after recreation it comes back from the
            // saved state, so it stays fixed for the life of this board screen.
            initialLatestCreatedActionTime = ActionManager.getLatestCreatedActionTime(viewModel.board.id)
            pagesCursorPosition = SerializableSparseIntArray()

            syncTaskExecutor.fetchPathDataTemplates()
            if (viewModel.board.isFinished) showToast(R.string.finished_session_title)
        }

        isTablet = resources.getBoolean(R.bool.isTablet)
        audioPermissionDelegatorForScreenRecording = getAudioPermission(this, viewModel) {
            requestMediaProjectionToStartScreenRecording()
        }
        cameraPermissionDelegator = getCameraPermission(this) { openCameraToTakePhoto() }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // This is set on the activity window, so it affects the whole screen, not just this
        // fragment's view.
        requireActivity().window.decorView.keepScreenOn = true
        setBoardOrientation()

        binding = FragmentBoardBinding.inflate(inflater, container, false)

        // Safe to unwrap, because binding was assigned on the line above.
        return binding!!.root
    }

    //region Initialization of VC
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.let { fragmentBinding ->
            initViews(fragmentBinding)
            initListeners(fragmentBinding)
        }

        initDrawingFragment()
        initToolsOptions()
        initViewModels()
        initObservers()
        initAssessment()
        resetScreenRecorderUIState()

        disableFormulaIfNeeded()
        setActiveTool(viewModel.activeTool)
        updateBalloonVisibility()

        combine(
            viewModel.boardUiState,
            viewModel.isPageNavigationEnabled()
        ) { uiState, isNavigationEnabled ->
            uiState to isNavigationEnabled
        }.collectInLifecycle(viewLifecycleOwner, Lifecycle.State.STARTED) { (boardState, isPageNavigationEnabled) ->

            if (boardState != BoardViewModel.BoardState.JOINED && boardState != BoardViewModel.BoardState.JOINED_CAN_DRAW) return@collectInLifecycle

            binding?.setPagePickerLayoutVisible(isPageNavigationEnabled)

            if (!isPageNavigationEnabled) {
                // With navigation disabled, the view follows the last active page; if no page
                // action exists yet, nothing moves.
                val pageNumber = ActionManager.getLastActivePageAction(viewModel.board.id)?.pageNumber ?: return@collectInLifecycle
                jumpToPage(pageNumber)
                // Both the picker and the drawing surface are moved, so they show the same page.
                drawingFragment.changePage(pageNumber)
            }
        }

        initGraphOnBoardingFlow()
        initImageOnBoardingFlow()
        initLiveKitOnBoardingFlow()
        
        LogUtils.log(this, "Board opened: id = ${viewModel.board.id} / ${viewModel.board.serverId}")
    }
    //endregion

    //region Lifecycle callbacks
    override fun onStart() {
        super.onStart()
        updateBoardUiState()

        // The pages consumer is set here and cleared in onStop, so the session manager has no
        // consumer while the fragment is stopped.
        sessionTaskExecutor.sessionManager.setPagesConsumer(pagesConsumer)

        // Pairs with the detach in onStop; a session is attached only while the fragment is
        // started.
        if (isLiveSessionConnected()) attachSession()

        // Bound in onStart and unbound in onStop, so the two calls always come in pairs.
        Intent(requireContext(), RecorderService::class.java).also {
            requireActivity().bindService(it, recorderServiceConnection,
                Context.BIND_AUTO_CREATE)

            firstSessionServiceConnection = false
        }

        // A missing extra gives null, which is not ProductTour, so the tour check can still pass.
        val openBoardType = activity?.intent?.extras?.getParcelable<BoardOpenType>("extra.opened_type")

        if (
            openBoardType !is BoardOpenType.ProductTour &&
            accountPreferences.getCurrentAccount()?.liveKitTour?.hasUpdates == true &&
            viewModel.isOwner()
        ) {
            openLiveKitOnBoarding()
        }
    }

    override fun onStop() {
        super.onStop()
        sessionTaskExecutor.sessionManager.setPagesConsumer(null)

        // With no live connection there is nothing to detach, but the event listener is still
        // removed.
        if (isLiveSessionConnected()) detachSession()
        else sessionTaskExecutor.sessionManager.removeEventListener(eventListener)

        requireActivity().unbindService(recorderServiceConnection)
        // The listener is cleared before the reference is dropped, so the service no longer calls
        // back into a stopped fragment.
        recorderService?.run {
            setListener(null)
            recorderService = null
        }
    }

    /**
     * These keys must match the ones read in onCreate, or the restored values fall back to false
     * or 0.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("state.chat_window_open", isChatScreenOpen)
        outState.putBoolean("state.new_finished", newFinished)
        outState.putBoolean("state.page_modified", pageModified)
        outState.putLong("state.initial_latest_created_action_time", initialLatestCreatedActionTime)
        outState.putSerializable("state.cursor_positions", pagesCursorPosition)
    }

    //endregion

}
