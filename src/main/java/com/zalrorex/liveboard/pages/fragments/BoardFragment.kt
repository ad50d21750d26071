package com.zalrorex.liveboard.pages.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.PointF
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.doOnNextLayout
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.EraseTool
import com.zalrorex.liveboard.actions.FormulaTool
import com.zalrorex.liveboard.actions.FreeLineTool
import com.zalrorex.liveboard.actions.GraphTool
import com.zalrorex.liveboard.actions.HighlighterTool
import com.zalrorex.liveboard.actions.ImageTool
import com.zalrorex.liveboard.actions.MarkerTool
import com.zalrorex.liveboard.actions.MathTool
import com.zalrorex.liveboard.actions.PointerTool
import com.zalrorex.liveboard.actions.SelectTool
import com.zalrorex.liveboard.actions.ShapeTool
import com.zalrorex.liveboard.actions.TextTool
import com.zalrorex.liveboard.actions.Tool
import com.zalrorex.liveboard.colors.ColorPickerDialog
import com.zalrorex.liveboard.data.Corner
import com.zalrorex.liveboard.databinding.FragmentBoardBinding
import com.zalrorex.liveboard.databinding.LayoutBoardToolsToolbarBinding
import com.zalrorex.liveboard.databinding.LayoutBoardTopBarBinding
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.AccountUIConfigs
import com.zalrorex.liveboard.domain.PdfConverterService
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.domain.data.Assessment
import com.zalrorex.liveboard.domain.data.BoardOptions
import com.zalrorex.liveboard.domain.data.CallProvider
import com.zalrorex.liveboard.domain.data.Conference
import com.zalrorex.liveboard.domain.data.LiveKitOptions
import com.zalrorex.liveboard.domain.data.Message
import com.zalrorex.liveboard.domain.manager.ActionManager
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.domain.manager.MessageManager
import com.zalrorex.liveboard.domain.manager.PageManager
import com.zalrorex.liveboard.domain.manager.SessionManager
import com.zalrorex.liveboard.domain.manager.UiResponse
import com.zalrorex.liveboard.network.data.DisplayMetricsModel
import com.zalrorex.liveboard.network.data.toDisplayMetrics
import com.zalrorex.liveboard.network.unleash.UnleashClient
import com.zalrorex.liveboard.pages.BoardMoreMenuDialog
import com.zalrorex.liveboard.pages.DrawingFragment
import com.zalrorex.liveboard.pages.ExportPdfDialog
import com.zalrorex.liveboard.pages.ImportPdfInBoardDialog
import com.zalrorex.liveboard.pages.InviteDialog
import com.zalrorex.liveboard.pages.LeaveSessionDialog
import com.zalrorex.liveboard.pages.PDFViewerDialog
import com.zalrorex.liveboard.pages.PageSettingsDialog
import com.zalrorex.liveboard.pages.ProgressHandler
import com.zalrorex.liveboard.pages.StopRecordingDialog
import com.zalrorex.liveboard.pages.dialogs.DeleteDialog
import com.zalrorex.liveboard.pages.dialogs.InputDialog
import com.zalrorex.liveboard.pages.dialogs.MessageDialog
import com.zalrorex.liveboard.pages.dialogs.ShareBoardDialog
import com.zalrorex.liveboard.pages.dialogs.StartCallPreviewDialog
import com.zalrorex.liveboard.pages.dialogs.StopRecordingForCallDialog
import com.zalrorex.liveboard.pages.dialogs.SubscriptionDialog
import com.zalrorex.liveboard.pages.dialogs.UpgradeDialog
import com.zalrorex.liveboard.pages.dialogs.WarningDialog
import com.zalrorex.liveboard.pages.extensions.collect
import com.zalrorex.liveboard.pages.extensions.collectInLifecycle
import com.zalrorex.liveboard.pages.extensions.contains
import com.zalrorex.liveboard.pages.extensions.isLandscape
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.pages.extensions.navigateWithoutAddStackIfNotExist
import com.zalrorex.liveboard.pages.extensions.setChildViewVisible
import com.zalrorex.liveboard.pages.fragments.assessment.ContentType
import com.zalrorex.liveboard.pages.fragments.assessment.board.AssessmentBoardFragment
import com.zalrorex.liveboard.pages.fragments.assessment.board.UiState
import com.zalrorex.liveboard.pages.fragments.chat.ChatFragment
import com.zalrorex.liveboard.pages.fragments.chat.ChatFragmentViewModel
import com.zalrorex.liveboard.pages.fragments.chat.ChatState
import com.zalrorex.liveboard.pages.screens.BoardMoreMenuPopup
import com.zalrorex.liveboard.pages.screens.CallNotificationScreen
import com.zalrorex.liveboard.pages.screens.EndCallNotification
import com.zalrorex.liveboard.pages.screens.ImageOptionsScreen
import com.zalrorex.liveboard.pages.screens.MathOptionsScreen
import com.zalrorex.liveboard.pages.screens.MessageNotification
import com.zalrorex.liveboard.pages.screens.NotificationScreen
import com.zalrorex.liveboard.pages.screens.ParticipantJoinedNotification
import com.zalrorex.liveboard.pages.screens.RecordingControllerScreen
import com.zalrorex.liveboard.pages.screens.SelectPointerOptionsScreen
import com.zalrorex.liveboard.pages.screens.ToolsToolbarScreen
import com.zalrorex.liveboard.pages.screens.erase.EraseOptionsScreen
import com.zalrorex.liveboard.pages.screens.freeline.FreeLineOptionsScreen
import com.zalrorex.liveboard.pages.screens.shape.ShapeOptionsScreen
import com.zalrorex.liveboard.pages.viewModels.ActionType
import com.zalrorex.liveboard.pages.viewModels.CollaborationOptionType
import com.zalrorex.liveboard.pages.viewModels.CollaborationViewModel
import com.zalrorex.liveboard.pages.viewModels.PageSettingsViewModel
import com.zalrorex.liveboard.persistence.models.PathDataMeta
import com.zalrorex.liveboard.persistence.models.analytic.BoardOpenType
import com.zalrorex.liveboard.persistence.models.analytic.BoardProperties
import com.zalrorex.liveboard.persistence.models.analytic.CreatePageClickSource
import com.zalrorex.liveboard.persistence.room.entity.PageEntity
import com.zalrorex.liveboard.persistence.room.entity.ParticipantEntity
import com.zalrorex.liveboard.persistence.room.entity.getUsedColor
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferences
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.persistence.sharedPreferences.Settings
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.services.LatexToSVGService
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.services.RecorderService
import com.zalrorex.liveboard.services.analytics.MixpanelAssessment
import com.zalrorex.liveboard.services.analytics.MixpanelBoardTrack
import com.zalrorex.liveboard.services.conference.CallAction
import com.zalrorex.liveboard.services.conference.CallState
import com.zalrorex.liveboard.services.conference.LiveKitCallViewModel
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.ContextUtils
import com.zalrorex.liveboard.util.DisplayHelper
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.SerializableSparseIntArray
import com.zalrorex.liveboard.util.decodeBitmap
import com.zalrorex.liveboard.util.decodeToObject
import com.zalrorex.liveboard.util.defaultJsonConfiguration
import com.zalrorex.liveboard.util.dpToPixel
import com.zalrorex.liveboard.util.getDisplayWidth
import com.zalrorex.liveboard.util.hasNetworkConnection
import com.zalrorex.liveboard.util.hideKeyboard
import com.zalrorex.liveboard.util.isUriValid
import com.zalrorex.liveboard.util.launchActivity
import com.zalrorex.liveboard.util.makePdfShareIntent
import com.zalrorex.liveboard.util.makePickImageFromFilesIntent
import com.zalrorex.liveboard.util.makePickLocalPdfIntent
import com.zalrorex.liveboard.util.permission.PermissionDelegator
import com.zalrorex.liveboard.util.permission.getAudioPermission
import com.zalrorex.liveboard.util.permission.getCameraPermission
import com.zalrorex.liveboard.util.registerFragmentLifecycleLogger
import com.zalrorex.liveboard.util.showSnackbar
import com.zalrorex.liveboard.util.showToast
import com.zalrorex.liveboard.util.startActivityIfFound
import com.zalrorex.liveboard.util.viewModelByFactory
import com.zalrorex.liveboard.viewmodel.BoardViewModel
import com.zalrorex.liveboard.viewmodel.GraphOnBoardingViewModel
import com.zalrorex.liveboard.viewmodel.ImageOnBoardingViewModel
import com.zalrorex.liveboard.viewmodel.LiveKitOnBoardingViewModel
import com.zalrorex.liveboard.widget.BoardMoreMenu
import com.zalrorex.liveboard.widget.DispatchFrameLayout
import com.zalrorex.liveboard.widget.SwipeCollapsibleLayout
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.koin.android.ext.android.get

/**
 * Callbacks for pages being loaded, added, deleted and selected. The "receive" variants carry the
 * page index, and one of them also carries a time.
 */
internal interface PagesConsumer {
    fun onPagesLoaded()
    fun onPageAdded(pageIndex: Int)

    fun onDeletePage()
    fun onReceiveDeletePage(pageIndex: Int, isActivePage: Boolean)
    fun onPageSelected()
    fun onReceivePageSelected(time: Long, pageIndex: Int)
    fun isThereAnotherPageThatRequestedFollow(): Boolean
}

/**
 * Stop, pause-stop and resume-start callbacks, each with one variant for screen recording and one
 * for call recording.
 */
internal interface RecordingControllerListener {
    fun onStopCallRecording()
    fun onStopScreenRecording()

    fun onPauseStopRecording()
    fun onPauseStopCallRecording()

    fun onResumeStartRecording()
    fun onResumeStartCallRecording()
}

/**
 * Callbacks for an incoming message, and for refreshing one message by id together with whether it
 * contains the current user's reaction.
 */
internal interface MessageNotificationConsumer {
    fun onReceiveMessage()
    fun updateChatMessages(messageId: String, containsMyReact: Boolean)
}

/**
 * Implements the listener interfaces of the dialogs and child fragments it opens, so that colour
 * picks, renames, PDF import steps, formula and graph edits, page picks, deletes and recording
 * choices are reported back to this fragment.
 */
@StabilityInferred(parameters = 0)
class BoardFragment : Fragment(), ColorPickerDialog.Listener, StopRecordingDialog.Listener,
    InputDialog.Listener, StartCallPreviewDialog.Listener, WarningDialog.Listener, PDFViewerDialog.Listener,
    ImportPdfInBoardDialog.Listener, PagePickerFragment.Listener, ExportPdfDialog.Listener,
    EditFormulaFragment.Listener, EditGraphFragment.Listener, StopRecordingForCallDialog.Listener,
    DeleteDialog.Listener {
    companion object {
        private const val NOT_CHANGED = -1
        /**
         * Request codes for the rename dialog. onItemRenamed passes the literal 1 to back
         * navigation and 2 to prepareBroadcast, and does nothing further for 0.
         */
        private const val RENAME_DIALOG_REQUEST_EXIT = 1
        private const val RENAME_DIALOG_REQUEST_NONE = 0
        private const val RENAME_DIALOG_REQUEST_SHARE = 2
        /**
         * Saved-state keys. onSaveInstanceState and onCreate use the same string values as
         * literals, so a key that changes here must also change at both of those call sites.
         */
        private const val STATE_CHAT_WINDOW_OPEN = "state.chat_window_open"
        private const val STATE_INITIAL_LATEST_CREATED_ACTION_TIME = "state.initial_latest_created_action_time"
        private const val STATE_NEW_FINISHED = "state.new_finished"
        private const val STATE_PAGES_CURSOR_POSITION = "state.cursor_positions"
        private const val STATE_PAGE_MODIFIED = "state.page_modified"
        /**
         * The account task observer matches caller codes 2, 3 and 6, which equal
         * TASK_REQUEST_START_CALL, TASK_REQUEST_IMPORT_PDF and TASK_EXPORT_PDF.
         * checkAndStartPickPdf sends code 3 when it asks for an account sync.
         */
        const val TASK_EXPORT_PDF = 6
        const val TASK_REQUEST_CHANGE_ON_JOIN_DRAWING_ACCESS = 5
        private const val TASK_REQUEST_IMPORT_PDF = 3
        private const val TASK_REQUEST_SHARE_BOARD = 4
        const val TASK_REQUEST_START_CALL = 2

        /**
         * Takes no arguments. The board itself comes from the activity-scoped BoardViewModel, so
         * that view model must already hold a board before this fragment creates its view.
         */
        fun newInstance(): BoardFragment = BoardFragment()
        /**
         * Duration of the chat slide animation, used for both the slide in and the slide out.
         */
        private const val OPEN_CHAT_DELAY_MILLI_SECOND = 150L
        /**
         * One full turn of the sync icon takes this long. The rotation repeats until
         * hideSyncProgress clears it.
         */
        private const val SYNC_PROGRESS_ANIMATION_DURATION = 700L
    }

    private lateinit var accountTaskExecutor: AccountTaskExecutor
    private lateinit var audioPermissionDelegatorForScreenRecording: PermissionDelegator
    /**
     * Set in onCreateView and cleared in onDestroyView. Callbacks from executors, services and
     * dialogs can arrive while the view is absent, so most reads use ?. and skip their work when
     * it is null.
     */
    internal var binding: FragmentBoardBinding? = null

    /**
     * Created in initViews and cleared in onDestroyView. initListeners dereferences it with !!, so
     * initViews has to run before initListeners.
     */
    private var boardMoreMenu: BoardMoreMenu? = null
    private lateinit var cameraPermissionDelegator: PermissionDelegator

    /**
     * Becomes true once enableChatOption has run. Clicks that open or close the chat are ignored
     * until then, and nothing in this class sets it back to false.
     */
    private var chatOptionEnabled = false
    /**
     * Assigned in initDrawingFragment during onViewCreated. Any code that reads it before that
     * point throws, including listener callbacks.
     */
    private lateinit var drawingFragment: DrawingFragment
    private lateinit var imageOptions: ImageOptionsScreen
    /**
     * The latest action creation time at the moment the board was first opened, kept across
     * recreation. saveBoardChanges saves a thumbnail only if a newer action exists, or if one of
     * its other conditions holds.
     */
    private var initialLatestCreatedActionTime: Long = 0
    /**
     * Remembers whether the chat panel was open, across recreation. enableChatOption reopens the
     * panel when this flag is true.
     */
    private var isChatScreenOpen = false
    /**
     * Set in onPageRemoved when the deleted page was the last active page. It lets the next
     * onActivePageChanged get past the follow-mode guard once, and that call then resets it.
     */
    private var isParticipantsPageDeleted = false
    /**
     * Read from resources in onCreate. It picks the popup or dialog form of the more menu, shows
     * the collaboration bar, and changes how tools, options and the graph editor are shown.
     */
    internal var isTablet = false
    /**
     * Set when this fragment ends the session itself, either through session task 3 or through
     * stopSessionConnection. saveBoardChanges skips a finished board unless this flag is true.
     */
    private var newFinished = false

    /**
     * Set after this fragment creates a session. exitBoard returns it to the activity as
     * extra.is_new_shared.
     */
    private var newShared = false
    /**
     * Set when a page background changes, and restored across recreation. While true,
     * saveBoardChanges and savePageThumbnail always regenerate the current page's thumbnail. No
     * code in this class clears it.
     */
    private var pageModified = false
    /**
     * Null until enablePagePickerOption first runs. Until then the next and previous buttons do
     * nothing, and updatePageButtonsState has no effect.
     */
    internal var pagePickerFragment: PagePickerFragment? = null

    /**
     * Guards the page add, remove, reorder and reload events from the session manager, so they are
     * ignored before the picker exists.
     */
    private var pagePickerOptionEnabled = false
    /**
     * Maps a page number to the action cursor left by undo or redo on a finished board. For
     * example, if page 3 is undone down to cursor 7, the map stores 3 → 7, and onActionsReloaded
     * restores cursor 7 when page 3 loads again.
     */
    private lateinit var pagesCursorPosition: SerializableSparseIntArray

    /**
     * The last non-empty participant list that was seen. participantsObs compares each new list
     * with it to find people who just joined. stopSessionConnection resets it to null.
     */
    private var participants: List<ParticipantEntity>? = null
    /**
     * The host activity when it implements ProgressHandler, and null otherwise. When it is null,
     * showProgress and dismissProgress do nothing.
     */
    private var progressHandler: ProgressHandler? = null
    /**
     * Bound in onStart and released in onStop. It is only set if the connection arrives while the
     * fragment is at least STARTED.
     */
    private var recorderService: RecorderService? = null
    private lateinit var sessionTaskExecutor: SessionTaskExecutor
    private lateinit var syncTaskExecutor: SyncTaskExecutor
    /**
     * Scoped to the activity, so this board view model is shared with every other fragment of the
     * same activity.
     */
    internal val viewModel: BoardViewModel by activityViewModels()
    private val graphOnBoardingViewModel: GraphOnBoardingViewModel by activityViewModels()
    private val imageOnBoardingViewModel: ImageOnBoardingViewModel by activityViewModels()
    private val liveKitOnBoardingViewModel: LiveKitOnBoardingViewModel by activityViewModels()
    /**
     * Built once through a factory from the LiveKit URL string resource and the ownership flag.
     * Ownership is read when the property is first accessed and is never read again for this
     * instance.
     */
    private val liveKitViewModel: LiveKitCallViewModel by viewModelByFactory {
        LiveKitCallViewModel(
            requireActivity().application,
            resources.getString(R.string.live_kit_url),
            viewModel.isOwner()
        )
    }

    /**
     * These three view models are scoped to this fragment, unlike the activity-scoped ones above.
     */
    private val collaborationViewModel: CollaborationViewModel by viewModels()

    private val pageSettingsViewModel: PageSettingsViewModel by viewModels()

    private val chatViewModel: ChatFragmentViewModel by viewModels()

    /**
     * Both come from singleton factories. Tool colours, sizes and fonts are read from and written
     * to these settings as the user changes them.
     */
    private val settings: Settings = SettingsPreferencesFactory.settings
    private val accountPreferences: AccountPreferences = AccountPreferencesFactory.accountsPreferences

    /**
     * The option screens are created together with the fragment. initToolsOptions binds each one
     * to this fragment and sets its listener.
     */
    private val freeLineOptions = FreeLineOptionsScreen()
    private val selectCursorOptions = SelectPointerOptionsScreen()
    private val shapeOptions = ShapeOptionsScreen()
    private val mathOptions = MathOptionsScreen()
    private val notificationScreen = NotificationScreen()
    private val eraserOptions = EraseOptionsScreen()
    internal val toolsToolbarScreen = ToolsToolbarScreen()
    private val callNotificationScreen = CallNotificationScreen()

    private var firstSessionServiceConnection = true
    /**
     * Cleared after the user picks "end call and exit", so the onBackPressed call that follows
     * skips the end-call dialog and exits.
     */
    private var shouldShowEndCallDialogOnExit = true

    // Observers

    private val syncTaskObs = Observer<SyncTaskExecutor.Task> { task ->
        when (task.task) {
            // Only a result of 1 whose data is a PathDataMeta is applied, to the shape options.
            // Other results of this task are ignored.
            34 -> {
                if (task.result == 1 && task.data is PathDataMeta) {
                    shapeOptions.applyPathDataTemplates(task.data as PathDataMeta)
                }
            }
            // Handled only when the task names the board that is open. Result 0 shows progress.
            // Result 1 hides it and reloads the board from DrawingManager into the view model, and
            // also into the collaboration bar on tablets. Result 2 hides it and shows the error
            // text.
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
                        // If no error resource is set, the observer returns quietly. Progress has
                        // already been dismissed at that point.
                        showSnackbar(task.errorMsgRes ?: return@Observer)
                    }
                }
            }
        }
    }

    /**
     * Every session task is filtered by the open board's id, except task 3 with request code 4 and
     * task 14, which react to whichever board they name. Task codes with no branch fall through to
     * the empty else branch.
     */
    private val sessionTaskObs = Observer<SessionTaskExecutor.Task> { task ->
        val isTaskForCurrentBoard = task.boardId == viewModel.board.id
        when (task.task) {
            3 -> {
                // For request code 4, a successful result restarts the sharing flow through
                // prepareBroadcast instead of finishing the board.
                if (isTaskForCurrentBoard || task.requestCode == 4) {
                    when (task.result) {
                        0 -> showProgress()
                        1 -> {
                            dismissProgress()
                            if (task.requestCode == 4) {
                                prepareBroadcast()
                            } else {
                                // newFinished is set before exitBoard runs, so that
                                // saveBoardChanges still saves the thumbnail even though the board
                                // is now finished. Detaching stops session events. The FINISHED
                                // state disables drawing before the activity closes.
                                newFinished = true
                                detachSession()
                                setBoardUiState(BoardViewModel.BoardState.FINISHED)
                                // A null active tool reaches setActiveTool through
                                // activeToolObserver. Collapsing the options and hiding the
                                // keyboard then clears any editing UI still shown.
                                viewModel.activeTool = null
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
            // Results of tasks 1 and 5. Result 1 reloads the board, derives the BoardState again,
            // and attaches the session listeners if the live session now points at this board.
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
                                collaborationViewModel.board = viewModel.board
                            }
                            updateBoardUiState()
                            if (isLiveSessionConnected()) {
                                attachSession()
                            }
                        }
                    }
                    // Results 2 and 4 both end in exitBoard. A toast is shown first, but only when
                    // the task carries an error resource.
                    2, 4 -> {
                        task.errorMsgRes?.let { errorMsgRes ->
                            showToast(errorMsgRes)
                        }
                        dismissProgress()
                        exitBoard()
                    }
                }
            }
            // Result 0 puts the chat in progress. Result 1 enables or disables chat from the
            // task's Boolean data. Result 2 shows the error as a toast.
            10 -> if (isTaskForCurrentBoard) {
                when (task.result) {
                    0 -> {
                        chatViewModel.setChatState(ChatState.IN_PROGRESS)
                    }
                    1 -> {
                        // The cast throws if this task's data is not a Boolean.
                        val isAvailable = (task.data as Boolean)
                        setChatEnabled(isAvailable)
                    }
                    2 -> {
                        showToast(task.errorMsgRes ?: return@Observer)
                    }
                }
            }
            // Drives the small rotating sync icon. Result 0 starts it, and results 1, 2 and 4 stop
            // it. Any other result leaves it as it is.
            15 -> if (isTaskForCurrentBoard) {
                when (task.result) {
                    0 -> {
                        showSyncProgress()
                    }
                    1, 2, 4 -> {
                        hideSyncProgress()
                    }
                }
            }
            // A reload of the page list, applied only once the page picker option has been
            // enabled.
            16 -> if (isTaskForCurrentBoard) {
                when (task.result) {
                    1 -> if (pagePickerOptionEnabled) {
                        pagePickerFragment?.reloadPages()
                        updatePageButtonsState()
                    }
                }
            }
            // Only refreshes the board object. Unlike tasks 1 and 5, it does not compute the UI
            // state again.
            17 -> if (isTaskForCurrentBoard) {
                when (task.result) {
                    1 -> {
                        DrawingManager.getBoard(viewModel.board.id)?.let {
                            viewModel.board = it
                            if (isTablet) {
                                collaborationViewModel.board = viewModel.board
                            }
                        }
                    }
                }
            }
            // Only users other than the owner react. A missing account gives a null accountId,
            // which counts as "not the owner" unless ownerId is also null.
            11 -> if (isTaskForCurrentBoard) {
                when (task.result) {
                    1 -> {
                        val newLayout = task.data as Int
                        if (accountPreferences.getCurrentAccount()?.accountId != viewModel.board.ownerId) {
                            // Data 2 shows a warning and keeps the board open in the FINISHED
                            // state; the warning's positive button then calls exitBoard. Any other
                            // value exits at once.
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
            // Result 1 logs the new session, reloads the board, marks it as newly shared for the
            // activity result, attaches the session listeners and switches to HOST.
            4 -> if (isTaskForCurrentBoard) {
                when (task.result) {
                    0 -> {
                        showProgress()
                    }
                    1 -> {
                        dismissProgress()
                        val sessionManager = sessionTaskExecutor.sessionManager
                        // The !! on sessionManager.board throws if the session manager holds no
                        // board at this point.
                        LogUtils.log(
                            this,
                            "Session created: sessionId = ${sessionManager.board!!.serverId} sessionCode = ${sessionManager.sessionCode}"
                        )
                        DrawingManager.getBoard(viewModel.board.id)?.let {
                            viewModel.board = it
                            if (isTablet) {
                                collaborationViewModel.board = viewModel.board
                            }
                            viewModel.updateStatusForAnalytic()
                            newShared = true
                            attachSession()
                            setBoardUiState(BoardViewModel.BoardState.HOST)
                        }
                    }
                    2 -> {
                        dismissProgress()
                        // When the share limit is hit, an account that can be upgraded gets the
                        // upgrade dialog instead of a snackbar. With no current account the
                        // observer returns silently. An account that cannot be upgraded falls
                        // through to the snackbar.
                        if (task.errorMsgRes == R.string.error_failed_to_share_board_limit_reached) {
                            val currentAccount = accountPreferences.getCurrentAccount() ?: return@Observer
                            if (currentAccount.isSubscriptionUpgradable) {
                                navigateToUpgradeDialog(SubscriptionDialog.Source.SHARE_BOARD)
                                return@Observer
                            }
                        }
                        showSnackbar(task.errorMsgRes ?: return@Observer)
                    }
                }
            }
            // Only failures are shown for this task, as a toast. Results 0 and 1 do nothing here.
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
            // Tasks 12, 1 and 4 are handled alike. A successful sync refreshes the call UI, the
            // PDF import button and the recorder UI, then resumes whichever request started the
            // sync, identified by its caller code.
            12, 1, 4 -> {
                when (task.result) {
                    1 -> {
                        dismissProgress()

                        updateCallUiState()
                        imageOptions.updateImportPDFButtonVisibility()
                        resetScreenRecorderUIState()

                        val currentAccount = accountPreferences.getCurrentAccount() ?: return@Observer
                        val hasOrPending = currentAccount.isSubscriptionUpgradable
                        val callerData = task.callerData ?: return@Observer
                        when {
                            callerData.isCaller(this, 2) -> {
                                // The same pattern applies to all three callers. If the account
                                // now has the feature, the action runs. If not, an upgradable
                                // account sees the upgrade dialog, and any other account gets
                                // nothing.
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
                                    // For export, the caller's returnData must be a Long, which is
                                    // passed on as the id in the export PDF event. Any other type
                                    // throws.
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
                    // At the start of a sync, progress is shown only for caller code 2. Results 1
                    // and 2 still dismiss progress for every caller.
                    0 -> {
                        val callerData = task.callerData ?: return@Observer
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
                        // Task 13 gives feedback only: a sent-email toast on success, or the error
                        // toast when an error resource is present.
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

    /**
     * Registered in onCreate with the fragment as its owner, so it can fire while the view does
     * not exist. setActiveTool needs only a context, and it reads the binding with ?.
     */
    private val activeToolObserver = Observer<Tool?> { activeTool ->
        setActiveTool(activeTool)
    }

    private val participantsObs = Observer<List<ParticipantEntity>> { participants ->
        if (participants.isEmpty()) return@Observer
        viewModel.setOnlineParticipantsCount(participants)
        // Join notices appear only when a previous non-empty list exists and the new list is
        // larger. The first list just sets the baseline. For example, going from [me, B] to [me,
        // B, C] notifies about C. If one person leaves while another joins, the sizes are equal
        // and no notice is shown.
        if (!this.participants.isNullOrEmpty() && participants.size > this.participants!!.size) {
            for (participantEntity in participants) {
                // The local participant never triggers a join notice for itself.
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
        // The board state is computed again before the new list is stored, so participant-driven
        // UI changes take effect together with the notices.
        updateBoardUiState()
        this.participants = participants
        chatViewModel.updateParticipantsCount(participants.size)
    }

    /**
     * Places the drawing barrier where the collaboration bar begins. For example, a 2000 px
     * container with a 400 px visible bar puts the barrier at 1600 px, and updateToolbarWidth
     * moves the toolbar guideline to match.
     */
    private val collaborationBarWidthObserver = Observer<Int> { width ->
        drawingFragment.setLeftBarrierPosition((binding!!.drawingFragmentContainer.width - width).toFloat())
        binding?.apply {
            updateToolbarWidth(this, width)
        }
    }

    // Listeners

    private val recordingControllerListener = object : RecordingControllerScreen.Listener {
        // Toggles between pause and resume. The click is ignored when the recorder service is not
        // bound.
        override fun onPlayOrPause() {
            val service = recorderService ?: return
            // state 4: recording is paused
            if (service.state == 4)
                resumeScreenRecording()
            else
                pauseScreenRecording()
        }

        // Passing false means that stopping from the controller only shows the stop dialog and
        // keeps the board open.
        override fun onStop() {
            stopScreenRecording(false)
        }
    }

    /**
     * Receives live-session events while attachSession has registered it. detachSession removes
     * it, and so does onStop when the session is not connected.
     */
    private val eventListener = object : SessionManager.EventListener() {

        override fun onConferenceStateChanged(conference: Conference?) {
            // A user who is not the owner and is still in the LiveKit call sees the end-call
            // notice once the conference no longer reports a started call. The call UI is
            // refreshed in every case.
            val isCallStarted = conference?.isCallStarted() == true
            val isInCall = liveKitViewModel.isInCall()
            if (!isCallStarted && isInCall && !viewModel.isOwner())
                showEndCallMessage()
            updateCallUiState()
        }

        override fun onChatStateChanged(isEnable: Boolean) {
            setChatEnabled(isEnable)
        }

        override fun onPageNavigationStateChanged(isEnable: Boolean) {
            LogUtils.log(
                this,
                "onPageNavigationStateChanged, enabled = $isEnable owner = ${viewModel.isOwner()}"
            )
            // The navigation flag is updated first. The picker is then opened or closed only if
            // the last active page action exists, and its page number is recorded; the !! throws
            // if that action has no page number.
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
            // Gaining draw permission restores the default tool. Losing it clears the tool,
            // collapses the options and hides the keyboard, so no half-finished input stays
            // active.
            if (isEnable) {
                setBoardUiState(BoardViewModel.BoardState.JOINED_CAN_DRAW)
                viewModel.resetActiveTool()
            } else {
                setBoardUiState(BoardViewModel.BoardState.JOINED)
                viewModel.activeTool = null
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
            // Posted to the UI thread, and dropped if the activity is gone. No notice is shown
            // while the chat is open, or for the user's own messages.
            activity?.runOnUiThread {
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

    /**
     * Callbacks from the canvas child fragment. They open the editors, close overlays, and keep
     * the undo and redo state and the per-page cursors in step.
     */
    private val drawingListener = object : DrawingFragment.Listener {
        override fun onShowEditFormula(oldFormula: String?, oldColor: Int) {
            openEditFormula(oldFormula, oldColor)
        }

        override fun onShowEditGraph(oldGraphState: JSONObject?) {
            openEditGraph(oldGraphState)
        }

        override fun onBeforeApply(): Boolean {
            // Closes at most one overlay per call, checked in this order: the options panel, then
            // the page picker, then the assessment picker. It returns true when it closed one.
            return when {
                binding?.optionsLayout?.isExpanded() == true -> {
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
            // Only finished boards restore a saved cursor. A value of -1 means no cursor was
            // stored for this page, and the reloaded position is kept.
            if (viewModel.board.isFinished) {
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
        // Handles a tap on the selector button. When the separate pointer button is visible, the
        // tap simply makes SelectTool active. Otherwise it collapses open options, or shows the
        // cursor options when a select or pointer tool is already active, and then activates the
        // toolbar's chosen selector tool in either case.
        override fun onSelectActionClick() {
            LogUtils.log(this, "onSelectActionClick")
            if (view == null || binding?.optionsLayout == null) return
            if (toolsToolbarScreen.binding?.pointerButton?.isVisible == true) {
                viewModel.activeTool = SelectTool
                viewModel.resetTool = SelectTool
                return
            }
            when {
                binding?.optionsLayout!!.isExpanded() -> {
                    binding?.optionsLayout!!.collapse()
                }
                viewModel.activeTool is SelectTool || (viewModel.activeTool is PointerTool) -> {
                    switchToDrawingOption(ToolOption.CURSOR)
                    toolsToolbarScreen.binding?.selectorButton?.let { binding?.optionsLayout!!.expand(it) }
                }
            }

            if (toolsToolbarScreen.selectorPointerTool is PointerTool) {
                viewModel.activeTool = PointerTool
                viewModel.resetTool = PointerTool
            } else {
                viewModel.activeTool = SelectTool
                viewModel.resetTool = SelectTool
            }
            hideKeyboard()
        }

        override fun onToolBarInitialized() {
            LogUtils.log(this, "onToolBarInitialized")
            updateUndoRedoState()
        }

        override fun onPointerActionClick() {
            LogUtils.log(this, "onPointerActionClick")
            viewModel.activeTool = PointerTool
            viewModel.resetTool = PointerTool
        }

        // First tap switches to the toolbar's free-line tool with the options panel closed. A
        // second tap while that tool is active toggles the options panel. The shape, eraser and
        // text handlers follow the same pattern.
        override fun onFreeLineChooserClick() {
            if (view == null || binding?.optionsLayout == null) return
            LogUtils.log(this, "onFreeLineChooser Click")
            when {
                viewModel.activeTool is FreeLineTool -> {
                    if (binding?.optionsLayout!!.isExpanded()) {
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
                    viewModel.activeTool = freeLineTool
                    viewModel.resetTool = freeLineTool
                }
            }
        }

        override fun onShapeChooserClick() {
            if (view == null || binding?.optionsLayout == null) return
            LogUtils.log(this, "onShapeChooser Click")
            when {
                // Any ShapeTool subtype counts, so tapping again toggles the options panel instead
                // of replacing the shape.
                viewModel.activeTool is ShapeTool<*> -> {
                    if (binding?.optionsLayout!!.isExpanded()) {
                        binding?.optionsLayout!!.collapse()
                    } else {
                        // switch to drawing option only when it's not expanded
                        switchToDrawingOption(ToolOption.SHAPE)
                        toolsToolbarScreen.binding?.shapeButton?.let { binding?.optionsLayout!!.expand(it) }
                    }
                }
                else -> {
                    val shapeTool = toolsToolbarScreen.getSelectedShapeTool()
                    if (shapeTool != null) {
                        hideKeyboard()
                        binding?.optionsLayout!!.collapse()
                        // The selected shape tool is reset, and then separate copy() results are
                        // stored as the active tool and the reset tool.
                        shapeTool.reset()
                        viewModel.activeTool = shapeTool.copy()
                        viewModel.resetTool = shapeTool.copy()
                    } else {

                        // check if the options are shown to the user
                        // if true then we don't need to update the active tool
                        // just collapse the options
                        if (shapeOptions.isVisible && binding?.optionsLayout!!.isExpanded()) {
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
            // The clear button's visibility is set from ownership every time the eraser is tapped.
            eraserOptions.clearButtonVisibility(viewModel.isOwner())
            when (viewModel.activeTool) {
                EraseTool -> {
                    if (binding?.optionsLayout!!.isExpanded()) {
                        binding?.optionsLayout!!.collapse()
                    } else {
                        switchToDrawingOption(ToolOption.ERASE)
                        toolsToolbarScreen.binding?.eraseButton?.let { binding?.optionsLayout!!.expand(it) }
                    }
                }
                else -> {
                    binding?.optionsLayout!!.collapse()
                    hideKeyboard()
                    // The reset tool is left unchanged here, unlike the other tools.
                    viewModel.activeTool = EraseTool
                }
            }
        }

        override fun onTextClick() {
            if (view == null || binding?.optionsLayout == null) return
            LogUtils.log(this, "onTextTool Click")
            when {
                viewModel.activeTool is TextTool -> {
                    // check if the options are shown to the user
                    // if true then we don't need to update the active tool
                    // just collapse the options
                    if (binding?.optionsLayout!!.isExpanded()) {
                        binding?.optionsLayout!!.collapse()
                    } else {
                        // switch to drawing option only when it's not expanded
                        switchToDrawingOption(ToolOption.TEXT)
                        toolsToolbarScreen.binding?.textButton?.let { binding?.optionsLayout!!.expand(it) }
                    }
                }
                else -> {
                    binding?.optionsLayout!!.collapse()
                    // Each switch to text creates a new TextTool, and the reset tool becomes
                    // SelectTool.
                    viewModel.activeTool = TextTool()
                    viewModel.resetTool = SelectTool
                }
            }
        }

        override fun onMathClick() {
            if (view == null || binding?.optionsLayout == null) return
            LogUtils.log(this, "onMathClick")
            when {
                // Math does not change the active tool here. It only shows or hides the math
                // options, and the choice is made later in mathOptionsListener.
                mathOptions.isVisible && binding?.optionsLayout!!.isExpanded() -> {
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
                imageOptions.isVisible && binding?.optionsLayout!!.isExpanded() -> {
                    binding?.optionsLayout!!.collapse()
                }
                else -> {
                    // With no current account, nothing happens. When rotation is enabled and the
                    // image tour has updates, the onboarding opens instead of the image options.
                    accountPreferences.getCurrentAccount()?.let { account ->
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
            // Finished boards undo and redo with false and store the resulting cursor for each
            // page, so onActionsReloaded can restore it. Boards still in progress pass true and
            // keep no cursor.
            if (viewModel.board.isFinished) {
                drawingFragment.undo(false)
                pagesCursorPosition.put(
                    drawingFragment.currentPageNumber,
                    drawingFragment.getLastActionCursor()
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
                    drawingFragment.getLastActionCursor()
                )
            } else {
                drawingFragment.redo(true)
            }
        }
    }

    private val selectCursorOptionsListener = object :
        SelectPointerOptionsScreen.Listener {
        // Picking an entry always collapses the panel and hides the keyboard. Only pointer and
        // select tools change the active and reset tools.
        override fun onSelectToolSelected(type: Tool) {
            if (view == null || binding?.optionsLayout == null) return
            LogUtils.log(this, "onPointerTool Clicked")
            hideKeyboard()
            binding?.optionsLayout!!.collapse()
            when (type) {
                PointerTool -> {
                    viewModel.activeTool = PointerTool
                    viewModel.resetTool = PointerTool
                }
                SelectTool -> {
                    viewModel.activeTool = SelectTool
                    viewModel.resetTool = SelectTool
                }
                else -> { /*no op*/
                }
            }
        }
    }

    private val freeLineOptionsListener = object :
        FreeLineOptionsScreen.Listener {
        override fun onFreeLineSelected(freeLineType: Tool) {
            // The tool is reassigned only when a different free-line type was picked.
            if (viewModel.activeTool != freeLineType) {
                viewModel.activeTool = freeLineType
                viewModel.resetTool = freeLineType
            }
        }

        // The colour is applied to the current action only while a free-line tool is active. It is
        // saved as the highlighter colour when the panel's selected tool is a HighlighterTool, and
        // as the marker colour for any other selection.
        override fun onColorPicked(color: Int) {
            if (viewModel.activeTool is FreeLineTool) {
                drawingFragment.updateCurrantActionColor(color)
            }
            when (freeLineOptions.selectedTool) {
                is HighlighterTool -> {
                    settings.highlighterColor = color
                }
                else -> {
                    settings.markerColor = color
                }
            }
        }

        // Stroke width follows the same rule as colour: the live action is updated only for
        // free-line tools, and the value is saved per highlighter or marker.
        override fun onLineSizeChanged(size: Int) {
            if (viewModel.activeTool is FreeLineTool) {
                drawingFragment.updateCurrantActionStrokeWidth(size)
            }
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
            // The active tool gets a copy() result, while the reset tool keeps the instance that
            // was passed in.
            if (viewModel.activeTool != shapeTool) {
                viewModel.activeTool = shapeTool.copy()
                viewModel.resetTool = shapeTool
            }
            binding?.optionsLayout?.collapse()
        }

        // The paint style is applied to the current shape action together with the colour. Only
        // the colour is saved to settings.
        override fun onColorPicked(color: Int, paintStyle: Paint.Style) {
            if (viewModel.activeTool is ShapeTool<*>)
                drawingFragment.updateCurrantActionColor(color, paintStyle)
            settings.shapeColor = color
        }
    }

    private val eraseOptionsListener = object :
        EraseOptionsScreen.Listener {
        // The eraser stroke width is applied to the current action and saved, and the panel
        // collapses right after the change.
        override fun onLineSizeChanged(strokeWidth: Int) {
            LogUtils.log(this, "onLineSizeChanged")
            drawingFragment.updateCurrantActionStrokeWidth(strokeWidth)
            settings.eraserStrokeWidth = strokeWidth
            binding?.optionsLayout?.collapse()
        }

        override fun onClearClick() {
            LogUtils.log(this, "onClearClick")
            // When the setting is on, a confirmation dialog is shown; confirming it calls
            // onActionListener. When the setting is off, the page is cleared at once through the
            // same method.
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
            // Formula opens the editor with no formula and the saved formula colour. Graph does
            // nothing without a current account, and shows its onboarding while the graph tour has
            // updates.
            when (tool) {
                is FormulaTool -> {
                    AnalyticsUtils.logEvent("formula_dialog_open")
                    openEditFormula(null, settings.formulaColor)
                }
                is GraphTool -> {
                    val currentAccount = accountPreferences.getCurrentAccount() ?: return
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
        // Each image option logs the choice, closes the page picker and the options panel, and
        // then starts its own picker or capture flow.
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
            // The permission delegator was created in onCreate. When permission is granted it
            // calls openCameraToTakePhoto.
            cameraPermissionDelegator.checkAndRequestPermission()
        }

        override fun onPickPdf() {
            LogUtils.log(this, "onPickPdf click")
            MixpanelService.logEvent("PDF Import Tool Click", BoardFragmentImageOptionsPdfParams(this@BoardFragment))
            MixpanelBoardTrack.logToolSelected("importPDF")
            closePagePickerIfShown()
            binding?.optionsLayout?.collapse()
            // May start the PDF picker at once, or first run an account sync whose result resumes
            // the import through accountTaskObs.
            checkAndStartPickPdf()
        }
    }

    private val boardMoreMenuListener = object : BoardMoreMenu.Listener {
        override fun onEnableDrawingClick() {
            LogUtils.log(this, "onEnableDrawingClick")
            // This works as a toggle. If any participant other than the owner can draw, drawing is
            // disabled for everyone; otherwise it is enabled. For example, with three guests and
            // one of them able to draw, the tap disables all three. A null participant list counts
            // as "none enabled".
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
            // The rename request code is 0, so onItemRenamed only saves the name and takes no
            // further action.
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
            // Uses the executor singleton from the application, and does nothing if the fragment
            // has no activity.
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
            // Ignored until enableChatOption has run. After that, the tap toggles the chat panel.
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
            // The copy is only requested. The board exits right away without waiting for the copy
            // result.
            syncTaskExecutor.copyBoard(viewModel.board.id, 1)
            exitBoard()
        }

        override fun onChooseBackground() {
            LogUtils.log(this, "onChooseBackground")
            // The listener is assigned before the dialog is shown, so the dialog's changes reach
            // this fragment.
            pageSettingsViewModel.pageSettingsChangeListener = BoardFragmentOnChooseBackground(this@BoardFragment)
            MixpanelBoardTrack.logOpenPageSettingsClick()
            this@BoardFragment.navigate(
                R.id.board_fragment_container,
                PageSettingsDialog.newInstance(
                    drawingFragment.getBackgroundType(),
                    drawingFragment.getBackgroundColor()
                ),
                childFragmentManager,
                true
            )
        }

        override fun onFollowerModeClick() {
            // The !! throws if the navigation flag has no value. The inverted flag is sent to the
            // session executor, and the local state is not changed here.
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
            // A connection that arrives after the fragment has fallen below STARTED is ignored, so
            // recorderService stays null.
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return

            recorderService = (service as RecorderService.LocalBinder).getService()
            recorderService!!.listener = recorderListener
            // The recorder UI is synced right away to the state the service is already in, for
            // example a recording that kept running while the fragment was stopped.
            setScreenRecorderUIState(recorderService!!.state)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            LogUtils.log(this, "Recorder service disconnected")
            recorderService = null
        }
    }

    private val recorderListener: RecorderService.Listener = BoardFragmentRecorderListener(this)

    /**
     * Set on the session manager in onStart. It is cleared in onStop and in exitBoard. Adds,
     * removes and reorders are ignored until the page picker exists.
     */
    private val pagesConsumer = object : SessionManager.PagesConsumer {
        override fun onPageAdd(page: PageEntity) {
            if (!pagePickerOptionEnabled) return
            pagePickerFragment?.addPage(page)
            updatePageButtonsState()
        }

        override fun onPageUpdate(page: PageEntity) {
            // Only updates to the page on screen are applied. They redraw the background and may
            // save a new thumbnail.
            if (page.number == drawingFragment.currentPageNumber) {
                drawingFragment.updateBackgroundAction(page.getUsedColor(), page.backgroundType)
                savePageThumbnail()
            }
        }

        override fun onPageRemoved(page: PageEntity) {
            if (!pagePickerOptionEnabled) return
            pagePickerFragment?.run {
                removePage(page)
                // When the page on screen is removed, the view jumps to the last active page. If
                // the removed page was that active page, the deleted flag lets the next
                // active-page change through.
                if (page.number == drawingFragment.currentPageNumber) {
                    val action = ActionManager.getLastActivePageAction(viewModel.board.id) ?: return
                    jumpToPage(action.pageNumber!!)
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
            // A user who is not the owner and may navigate freely ignores the owner's active-page
            // changes, unless their own page was just deleted. The owner, and participants whose
            // navigation is locked, follow the change.
            if (!viewModel.isOwner() && viewModel.isPageNavigationEnabled.value!! && !isParticipantsPageDeleted)
                return
            BoardProperties.pageNumber = pageNumber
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
        // The camera wrote into the temporary file that openCameraToTakePhoto shared through
        // FileProvider. The image tool receives a plain file Uri to that same file.
        val tempImageActionFile = FileManager.getTempImageActionFile(requireContext())
        if (tempImageActionFile.exists()) {
            val image = Uri.fromFile(tempImageActionFile)
            viewModel.activeTool = ImageTool(image, null, false)
        } else {
            showToast(R.string.error_file_not_found, true)
        }
    }

    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // A cancelled pick returns no data and leaves the active tool unchanged. A Uri that fails
        // validation gives a snackbar instead.
        val uri = it.data?.data ?: return@registerForActivityResult
        if (uri.isUriValid(requireActivity())) {
            viewModel.activeTool = ImageTool(uri, null, false)
        } else {
            showSnackbar(R.string.error_file_not_found)
        }
    }

    private val screenRecordingLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // Recording starts only with result OK and non-null data. The service receives the
        // projection result together with the board's id, name and group.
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
        // Only a successful pick that includes a file Uri reaches importPdf, which checks the page
        // limit again.
        if (it.resultCode == Activity.RESULT_OK) {
            it.data?.data?.let { fileUri ->
                importPdf(fileUri)
            }
        }
    }

    /**
     * switchToDrawingOption shows the panel that matches the value. TEXT has no panel there, so
     * choosing it hides all six panels.
     */
    enum class ToolOption {
        CURSOR, FREE_LINE,
        SHAPE, TEXT,
        ERASE, MATH, IMAGE
    }
    /**
     * Places the drawing-tool strip on the tools toolbar. The strip is centred when its left edge
     * would lie right of the page picker; otherwise it is placed 8 dp after the picker, hiding the
     * pointer and page buttons when space runs out. If the toolbar is not laid out yet, it retries
     * after the next layout.
     */
    private fun updateDrawingToolPosition(): LayoutBoardToolsToolbarBinding? {
        // Ensure the view is laid out before fetching positions
        return binding?.toolsToolbar?.apply {
            if (ViewCompat.isLaidOut(root) && !root.isLayoutRequested) {
                val drawingTool = drawingTool
                val availableWidth = root.width
                pagePickerContainer?.let { ppc ->
                    if (drawingTool != null && drawingTool.visibility == View.VISIBLE) {
                        binding?.let { setNextAndPreviousPageButtonsVisibility(it, true) }
                        // The width available for items excludes the toolbar's horizontal padding.
                        val itemsWidth = availableWidth.minus(root.paddingRight + root.paddingLeft)
                        if (itemsWidth >= 0) {
                            val margin = dpToPixel(8f, requireContext()).toFloat()
                            home?.let { homeButton ->
                                var constantWidth = homeButton.width
                                val centerX = root.width / 2

                                // The reserved width is 0 when the pointer button is visible. When
                                // the pointer button is hidden or missing, it is the home button's
                                // width.
                                constantWidth = pointerButton?.let {
                                    if (it.visibility == View.VISIBLE) 0 else null
                                } ?: constantWidth

                                // Worked example: root 1000 px and strip 400 px give centre 500
                                // and start 300. With the picker ending at 250, the strip goes to
                                // 300. With the picker ending at 350, it goes to 350 plus the
                                // margin.
                                val newX = if (centerX - (drawingTool.width / 2) > pagePickerEndPosition) {
                                    (centerX - (drawingTool.width / 2)).toFloat()
                                } else {
                                    when {
                                        (getConstWidth() + constantWidth > itemsWidth) -> {
                                            pointerButton?.visibility = View.GONE
                                            if (nextPageButton?.visibility == View.VISIBLE
                                                && (getConstWidth() > itemsWidth)
                                            ) {
                                                binding?.let { setNextAndPreviousPageButtonsVisibility(it, false) }
                                                pointerButton?.visibility =
                                                    if (getConstWidth().plus(constantWidth) < itemsWidth) View.VISIBLE else View.GONE
                                            }
                                        }
                                        else -> {
                                            binding?.let { setNextAndPreviousPageButtonsVisibility(it, true) }
                                            pointerButton?.visibility = View.VISIBLE
                                        }
                                    }
                                    pagePickerEndPosition + margin
                                }
                                toolsToolbarScreen.updateSelectButtonUi()
                                // The new x is applied in a runnable posted to the picker
                                // container, so it runs after the visibility changes made above.
                                ppc.post { drawingTool.x = newX }
                            }
                        }
                    }
                }
            } else {
                root.doOnNextLayout { updateDrawingToolPosition() }
            }
        }
    }

    private fun setBoardOrientation() {
        // Both !! calls throw if the board has no serialized display metrics or if they fail to
        // decode.
        val metrics = viewModel.board.serializedDisplayMetrics!!
            .decodeToObject(DisplayMetricsModel.serializer(), defaultJsonConfiguration)!!
            .toDisplayMetrics()
        val activity = activity ?: return
        // Follow the sensor freely when rotation is enabled, otherwise keep the board's own orientation
        activity.requestedOrientation = if (settings.isBoardRotationEnabled) {
            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        } else if (metrics.widthPixels > metrics.heightPixels) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }

    private fun isAssessmentPickerOpen(): Boolean {
        // The !! on the binding throws once the view has been destroyed.
        return binding?.assessmentPickerContainer!!.isExpanded()
    }

    /**
     * The right edge of the page picker group. For example, picker x 100, step buttons 48 px and
     * picker button 120 px gives 100 + 96 + 120 = 316. The next button's width is counted twice
     * when both step buttons are visible. It returns x alone when the group is hidden or a button
     * is missing, and 0 with no toolbar.
     */
    internal val pagePickerEndPosition: Float
        get() {
            return binding?.toolsToolbar?.let { toolsBar ->
                toolsBar.pagePickerContainer?.run {
                    val nextPageButton = toolsBar.nextPageButton ?: return this.x
                    val previousPageButton = toolsBar.previousPageButton ?: return this.x
                    val pagePickerButton = toolsBar.pagePickerButton ?: return this.x
                    if (visibility == View.VISIBLE) {
                        if (nextPageButton.visibility == View.VISIBLE
                            && previousPageButton.visibility == View.VISIBLE) {
                            this.x + ((nextPageButton.width * 2)) + (pagePickerButton.width)
                        } else this.x + (pagePickerButton.width)
                    } else this.x
                }
            } ?: 0f
        }

    /**
     * Brings the toolbar and option screens in line with the tool, closes the formula editor when
     * leaving the formula tool, and saves the paint of the tool's current action as the defaults
     * for shapes and text. It does nothing without a context.
     */
    private fun setActiveTool(activeTool: Tool?) {
        context?.let {
            toolsToolbarScreen.setActiveTool(activeTool)
            if (activeTool == SelectTool || activeTool == PointerTool) {
                binding?.toolsToolbar?.apply {
                    // With a visible pointer button, the selector button shows the pressed state.
                    // Otherwise, and also when the toolbar binding is missing, the cursor options
                    // panel marks the selection.
                    if (pointerButton?.isVisible == true) {
                        binding?.toolsToolbar?.selectorButton?.setPressedState()
                    } else {
                        selectCursorOptions.updateSelectedItem(activeTool)
                    }
                } ?: selectCursorOptions.updateSelectedItem(activeTool)
            }
            if (activeTool is FreeLineTool) {
                freeLineOptions.setActiveTool(activeTool)
            }
            if (activeTool !is FormulaTool && isFormulaEditorOpen()) {
                closeEditFormula()
            }

            when (activeTool) {
                is ShapeTool<*> -> {
                    activeTool.action?.paint?.let { paint ->
                        settings.shapeStrokeWidth = paint.strokeWidth.roundToInt()
                        settings.shapeStrokeStyleIndex = paint.style.ordinal
                        settings.shapeColor = paint.color
                    }
                    shapeOptions.setSelectedShape(activeTool)
                }
                is TextTool -> {
                    activeTool.action?.paint?.let { paint ->
                        // Font flags: 1 = italic, 2 = bold, 4 = underline
                        var textFont = 0
                        // A bold, underlined, upright typeface combines to 2 | 4 = 6. The text
                        // size is rounded like the stroke width.
                        if (paint.typeface?.isBold == true) {
                            textFont = textFont or 2
                        }
                        if (paint.isUnderlineText == true) {
                            textFont = textFont or 4
                        }
                        if (paint.typeface?.isItalic == true) {
                            textFont = textFont or 1
                        }

                        settings.textSize = paint.textSize.roundToInt()
                        settings.textColor = paint.color
                        settings.textFont = textFont
                    }
                }
                else -> {}
            }
        }
    }

    private fun showCollaborationBarIfNeeded() {
        LogUtils.log(this, "showCollaborationBarIfNeeded")
        // Tablets only. The width collector is registered before the check, so each call adds one.
        // The bar fragment is added only when the container is hidden or the fragment is missing.
        if (isTablet) {
            collaborationViewModel.visibleWidth.collect(viewLifecycleOwner, collaborationBarWidthObserver)
            if (binding?.collaborationFragmentContainer?.isVisible == true
                && childFragmentManager.findFragmentByTag(CollaborationBarFragment::class.simpleName) != null) return
            binding?.collaborationFragmentContainer?.isVisible = true
            showCollaborationBar()
        }
    }
    /**
     * Turns on the page picker: shows its buttons, attaches or reuses PagePickerFragment, and on
     * the picker's first start jumps to the participant's active page.
     */
    private fun enablePagePickerOption() {

        pagePickerOptionEnabled = true
        binding?.let { binding ->
            if (isTablet && !resources.getBoolean(R.bool.is_landscape)) {
                viewModel.updateDrawingToolCoordinateEvent()
            } else {
                setPreviousPageButtonVisible(binding, true)
                setNextPageButtonVisible(binding, true)
                binding.toolsToolbar?.pointerButton?.visibility = if (isTablet) View.VISIBLE else View.GONE
                viewModel.activeToolLive.value?.let { activeTool -> toolsToolbarScreen.updateSelectTool(activeTool) }
            }

            setPagePickerButtonVisible(binding, true)
        }

        // A picker that already exists under its tag, for example after recreation, is reused
        // instead of creating a second one.
        val pagePickerFragment =
            (childFragmentManager.findFragmentByTag(
                PagePickerFragment::class.simpleName
            ) as PagePickerFragment?) ?: PagePickerFragment.newInstance(
                viewModel.board.id
            ).also {
                // commitNow attaches the fragment synchronously, so any later call in the same
                // pass finds it by tag and no duplicate is created.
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
                val pageNumber = viewModel.participantActivePageNumber.value
                val isEnabled = viewModel.isPageNavigationEnabled.value
                if (pageNumber >= 0 && isEnabled) {
                    pagePickerFragment.selectPage(pageNumber)
                    drawingFragment.changePage(
                        pageNumber
                    )
                    updatePageButtonsState()
                }
                updatePageButtonsState()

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
            // The expand button is shown only to the owner of a board that is not finished.
            visibility = if (viewModel.isOwner() && !viewModel.board.isFinished) View.VISIBLE else View.GONE
        }
    }


    /**
     * Applies a BoardState: it refreshes the call UI and the collaboration bar, applies chat and
     * navigation options while in a session, updates the more menu, and records the state in the
     * view model before changing views. While the assessment paper is OPENED, the per-state view
     * changes are skipped. It does nothing without a view, and returns the binding, which may be
     * null.
     */
    private fun setBoardUiState(boardState: BoardViewModel.BoardState): FragmentBoardBinding? {

        binding?.let { binding ->
            if (view == null) return@let
            updateCallUiState()
            showCollaborationBarIfNeeded()
            val currentAccount = accountPreferences.getCurrentAccount()
            if (boardState.isInSession()) {
                val boardOptions = sessionTaskExecutor.sessionManager.boardOptions
                val isChatEnabled: Boolean = boardOptions.chatEnabled
                setChatEnabled(isChatEnabled)
                viewModel.updatePageNavigationState(boardOptions.allowParticipantsPageNavigation)
                // The chat option is turned on when the session has chat enabled, or when any
                // account is signed in.
                if (isChatEnabled || currentAccount != null) {
                    enableChatOption()
                }
            }

            boardMoreMenu!!.updateButtonsState(boardState)

            viewModel.setBoardUiState(boardState)

        // Drawing View Section
        when {
            viewModel.paperUiState.value == UiState.OPENED -> {
                // Do Nothing
            }
            boardState == BoardViewModel.BoardState.NOT_SHARED -> {
                drawingFragment.setDrawingEnabled(true)
                binding.toolbar?.inviteButton?.visibility = View.GONE
                binding.toolbar?.startCallButton?.visibility = View.GONE
                toolsToolbarScreen.isVisible = true
                binding.toolsToolbar?.drawingTool?.visibility = View.VISIBLE
                binding?.updateAssessmentButtonVisible(false)
                enablePagePickerOption()
            }

            boardState == BoardViewModel.BoardState.HOST -> {
                binding.toolbar?.inviteButton?.visibility = View.VISIBLE
                binding?.updateAssessmentButtonVisible(viewModel.assessmentButtonVisibility.value)
                // The host sees the start-call button only while not connected to a call. The
                // invite button is always shown for the host.
                val isVisible = liveKitViewModel.state != CallState.CONNECTED
                binding.toolbar?.mediaContainer?.apply {
                    setChildViewVisible(this, binding.toolbar.startCallButton, isVisible)
                }
                binding.toolbar?.mediaContainer?.apply {
                    setChildViewVisible(this, binding.toolbar.inviteButton, true)
                }
                toolsToolbarScreen.setButtonsEnabled(true, viewModel.activeTool)
                drawingFragment.setDrawingEnabled(true)
                toolsToolbarScreen.isVisible = true
                binding.toolsToolbar?.drawingTool?.visibility = View.VISIBLE
                enablePagePickerOption()
            }

            boardState == BoardViewModel.BoardState.FINISHED -> {
                binding.toolbar?.inviteButton?.visibility = View.GONE
                binding.toolbar?.mediaContainer?.apply {
                    setChildViewVisible(this, binding.toolbar.startCallButton, false)
                }
                binding?.updateAssessmentButtonVisible(false)
                // Ownership here is checked against the account id in settings. Chat stays
                // available for a finished board if it has messages, if the user is the owner, or
                // if the board had chat enabled.
                val isOwner = settings.currentAccountId == viewModel.board.ownerId
                if (MessageManager.hasMessages(viewModel.board.id) || isOwner || viewModel.board.isChatEnabled) {
                    enableChatOption()
                }
                enablePagePickerOption()
                // Tool buttons are disabled with no active tool and drawing is turned off, so a
                // finished board can only be viewed and paged.
                toolsToolbarScreen.setButtonsEnabled(false, null)
                drawingFragment.setDrawingEnabled(false)
            }

                boardState == BoardViewModel.BoardState.JOINED_CAN_DRAW -> {
                    // Tablets hide the more-menu button, and phones hide the start-call button.
                    // The page picker appears only while page navigation is enabled.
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
                    toolsToolbarScreen.isVisible = true
                    binding.toolsToolbar?.drawingTool?.visibility = View.VISIBLE
                    if (viewModel.isPageNavigationEnabled.value) {
                        enablePagePickerOption()
                        updatePageButtonsState()
                    }
                }

                boardState == BoardViewModel.BoardState.JOINED -> {
                    // View-only guests lose the drawing strip on tablets and the whole tools
                    // toolbar on phones, and drawing is turned off.
                    if (isTablet) {
                        binding.toolbar?.moreMenuButton?.visibility = View.GONE
                        binding.toolsToolbar?.drawingTool?.visibility = View.GONE
                    } else {
                        toolsToolbarScreen.isVisible = false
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

    /**
     * The picker is forced hidden while the assessment paper is OPENED. Each call then requests
     * the toolbar layout to be computed again.
     */
    private fun setPagePickerLayoutVisible(binding: FragmentBoardBinding, isVisible: Boolean) {
        val isVisible2 = if (viewModel.paperUiState.value == UiState.OPENED) false else isVisible
        binding.toolsToolbar.pagePickerContainer?.visibility =
            if (isVisible2) View.VISIBLE else View.GONE
        binding.toolbar?.pagePickerContainer?.visibility =
            if (isVisible2) View.VISIBLE else View.GONE
        viewModel.updateDrawingToolCoordinateEvent()
    }

    private fun setPreviousPageButtonVisible(binding: FragmentBoardBinding, isVisible: Boolean) {
        binding.toolsToolbar.previousPageButton?.visibility =
            if (isVisible) View.VISIBLE else View.GONE
    }

    //endregion

    private fun stopSessionConnection(exit: Boolean) {
        // Marks the session as finished here, detaches from it, hides any chat fragment, and
        // clears the participant baseline so a later list produces no join notices. It then either
        // exits or keeps the board open as FINISHED.
        viewModel.updateStatusForAnalytic()
        newFinished = true
        detachSession()
        childFragmentManager.findFragmentByTag(ChatFragment::class.simpleName)?.let {
            childFragmentManager.beginTransaction().hide(it)
                .commit()
            binding?.chatFragmentContainer?.isVisible = false
        }

        participants = null
        if (exit) exitBoard() else setBoardUiState(BoardViewModel.BoardState.FINISHED)
    }

    private fun FragmentBoardBinding.updateAssessmentButtonVisible(
        setVisible: Boolean
    ) {

        // The assessment button exists on both toolbars, and both always get the same visibility.
        toolbar?.assessmentButton?.isVisible = setVisible
        toolsToolbar.assessmentButton?.isVisible = setVisible

    }

    /**
     * Reached both from the delete dialog's confirmation and directly when the confirmation
     * setting is off. It collapses the options, restores the default tool and clears the page.
     */
    override fun onActionListener() {
        LogUtils.log(this, "Trying to clear the page")
        binding?.optionsLayout?.collapse()
        viewModel.resetActiveTool()
        drawingFragment.clear()
    }

    private fun updateDrawingPermissionForAll(isEnabled: Boolean) {
        // Accounts allowed to change drawing access send the change. Upgradable accounts see the
        // upgrade dialog. Anyone else, or no account, gets nothing.
        accountPreferences.getCurrentAccount()?.let {
            if (it.canChangeDrawingAccess) sessionTaskExecutor.setDrawingEnabled(isEnabled)
            else if (it.isSubscriptionUpgradable) {
                navigateToUpgradeDialog(SubscriptionDialog.Source.CONTROL_DRAWING_ACCESS)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        progressHandler = context as? ProgressHandler
        // The back callback is tied to this fragment's lifecycle and is always enabled.
        // onBackPressed handles every case, so the system back action never passes through.
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                onBackPressed()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerFragmentLifecycleLogger()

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

        // Observed with the fragment as owner, so tool changes are delivered across view
        // recreation as well.
        viewModel.activeToolLive.observe(this, activeToolObserver)

        // After recreation, the saved flags, baseline time and cursors are restored. On a fresh
        // start, the baseline is read from ActionManager, path data templates are fetched, and a
        // finished board shows its toast once.
        savedInstanceState?.let { bundle ->
            isChatScreenOpen = bundle.getBoolean("state.chat_window_open")
            newFinished = bundle.getBoolean("state.new_finished")
            initialLatestCreatedActionTime = bundle.getLong("state.initial_latest_created_action_time")
            pageModified = bundle.getBoolean("state.page_modified")
            pagesCursorPosition = bundle.getSerializable("state.cursor_positions") as SerializableSparseIntArray

            firstSessionServiceConnection = false

        } ?: kotlin.run {
            initialLatestCreatedActionTime = ActionManager.getLatestCreatedActionTime(viewModel.board.id)
            pagesCursorPosition = SerializableSparseIntArray()

            syncTaskExecutor.fetchPathDataTemplates()
            if (viewModel.board.isFinished) showToast(R.string.finished_session_title)
        }

        // isTablet has to be set here, before onCreateView and onViewCreated use it.
        isTablet = resources.getBoolean(R.bool.isTablet)
        // A granted audio permission leads to the media projection request, whose result then
        // starts the recorder in screenRecordingLauncher.
        audioPermissionDelegatorForScreenRecording = getAudioPermission(viewModel) {
            requestMediaProjectionToStartScreenRecording()
        }
        cameraPermissionDelegator = getCameraPermission { openCameraToTakePhoto() }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The screen is kept on, and the orientation is set before inflating, so the layout is
        // inflated for the board's orientation.
        requireActivity().window.decorView.keepScreenOn = true
        setBoardOrientation()

        binding = FragmentBoardBinding.inflate(inflater, container, false)

        return binding!!.root
    }

    //region Initialization of VC
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews must run before initListeners, because initListeners assigns
        // boardMoreMenu!!.listener on the menu that initViews creates.
        binding?.let { fragmentBinding ->
            initViews(fragmentBinding)
            initListeners(fragmentBinding)
        }

        // initDrawingFragment must precede anything that reads the lateinit drawingFragment,
        // including the combined collector below and the initial setActiveTool.
        initDrawingFragment()
        initToolsOptions()
        initViewModels()
        initObservers()
        initAssessment()
        resetScreenRecorderUIState()

        disableFormulaIfNeeded()
        setActiveTool(viewModel.activeTool)
        updateBalloonVisibility()

        // Applies only to guests, in the JOINED or JOINED_CAN_DRAW state. The picker layout
        // follows the navigation flag, and when navigation is off the guest jumps to the last
        // active page.
        combine(
            viewModel.boardUiState,
            viewModel.isPageNavigationEnabled
        ) { uiState, isNavigationEnabled ->
            uiState to isNavigationEnabled
        }.collectInLifecycle(viewLifecycleOwner, Lifecycle.State.STARTED) { (boardState, isPageNavigationEnabled) ->

            if (boardState != BoardViewModel.BoardState.JOINED && boardState != BoardViewModel.BoardState.JOINED_CAN_DRAW) return@collectInLifecycle

            binding?.let { setPagePickerLayoutVisible(it, isPageNavigationEnabled) }

            if (!isPageNavigationEnabled) {
                val pageNumber = ActionManager.getLastActivePageAction(viewModel.board.id)?.pageNumber ?: return@collectInLifecycle
                jumpToPage(pageNumber)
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
        // The state is computed first. This may open a session for a shared board or exit a board
        // in an inconsistent state, before the consumers and listeners are attached.
        updateBoardUiState()

        sessionTaskExecutor.sessionManager.pagesConsumer = pagesConsumer

        if (isLiveSessionConnected()) attachSession()

        // The recorder service is bound with BIND_AUTO_CREATE every time the fragment starts, and
        // unbound in onStop.
        Intent(requireContext(), RecorderService::class.java).also {
            requireActivity().bindService(it, recorderServiceConnection,
                Context.BIND_AUTO_CREATE)

            firstSessionServiceConnection = false
        }

        val openBoardType = activity?.intent?.extras?.getParcelable<BoardOpenType>("extra.opened_type")

        // The LiveKit onboarding opens for owners whose tour has updates, unless the board was
        // opened as the product tour.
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
        // Page events and the session listener are dropped while stopped. onStart attaches them
        // again.
        sessionTaskExecutor.sessionManager.pagesConsumer = null

        if (isLiveSessionConnected()) detachSession()
        else sessionTaskExecutor.sessionManager.removeEventListener(eventListener)

        // After unbinding, the service's listener and this reference are cleared, so callbacks no
        // longer reach a stopped fragment.
        requireActivity().unbindService(recorderServiceConnection)
        recorderService?.run {
            listener = null
            recorderService = null
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys must match the literals read back in onCreate.
        outState.putBoolean("state.chat_window_open", isChatScreenOpen)
        outState.putBoolean("state.new_finished", newFinished)
        outState.putBoolean("state.page_modified", pageModified)
        outState.putLong("state.initial_latest_created_action_time", initialLatestCreatedActionTime)
        outState.putSerializable("state.cursor_positions", pagesCursorPosition)
    }

    //endregion

    override fun onDestroyView() {
        // Only the view-bound references are released. The option screens and drawingFragment keep
        // their values until the fragment itself goes away.
        super.onDestroyView()
        binding = null
        boardMoreMenu = null
    }

    override fun onDestroy() {
        super.onDestroy()

        // Recording and the call are ended only when the activity is finishing, so a configuration
        // change leaves both running.
        if (requireActivity().isFinishing) {
            LogUtils.log(this, "Finishing")
            if (isScreenRecordingStarted()) {
                stopScreenRecordingNow()
            }
            if (isLiveSessionConnected() && liveKitViewModel.isInCall()) {
                endLiveKitCall()
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        progressHandler = null
    }

    /**
     * Checked in priority order: an active recording asks to stop, an active call asks to end, an
     * unnamed board asks for a name with request code 1, and otherwise the board exits. Every
     * branch returns true.
     */
    private fun onBackPressed(): Boolean {
        LogUtils.log(this, "onBackPressed")
        if (isScreenRecordingStarted()) {
            stopScreenRecording(true)
            return true
        } else if (shouldShowEndCallDialogOnExit && isLiveSessionConnected() && liveKitViewModel.isInCall()) {
            showEndCallForExitDialog()
            return true
        } else if (viewModel.board.name.isNullOrEmpty()) {
            InputDialog
                .newInstance(
                    viewModel.board.id, viewModel.board.name, InputDialog.Item.BOARD,
                    1
                )
                .show(childFragmentManager, InputDialog::class.java.simpleName)
            return true
        } else {
            exitBoard()
            return true
        }
    }

    /**
     * Sets up touch pre-dispatch on the canvas container, then reuses or adds the DrawingFragment
     * and sets its listener.
     */
    private fun initDrawingFragment(): FragmentBoardBinding? = binding?.also { binding ->
        binding.drawingFragmentContainer.onPreDispatchListener = object :
            DispatchFrameLayout.OnPreDispatchListener {
            override fun onPreDispatch(): Boolean {
                // Tablets close any open overlay and let the touch through by returning false.
                // Phones use up the first touch that closes the picker or options, by returning
                // true.
                if (isTablet) {
                    if (binding.optionsLayout.isExpanded())
                        binding.optionsLayout.collapse()
                    if (isPagePickerOpen())
                        closePagePickerIfShown()
                    if (isAssessmentPickerOpen())
                        viewModel.assessmentPickerStateVisibilityEvent(false)
                } else {
                    if (isPagePickerOpen() || binding.optionsLayout.isExpanded()) {
                        closePagePickerIfShown()
                        binding.optionsLayout.collapse()
                        return true
                    }
                }
                return false
            }

        }
        // A DrawingFragment restored under its tag is reused. Otherwise a new one is added with a
        // normal asynchronous commit.
        var fragment =
            childFragmentManager.findFragmentByTag(DrawingFragment::class.simpleName) as DrawingFragment?

        if (fragment == null) {
            fragment = DrawingFragment.newInstance(viewModel.board.id).also { newFragment ->
                childFragmentManager.beginTransaction()
                    .add(R.id.drawingFragmentContainer, newFragment, DrawingFragment::class.simpleName)
                    .commit()
            }
        }

        drawingFragment = fragment
        fragment.listener = drawingListener
    }

    private fun initToolsOptions() {
        freeLineOptions.setBoardFragment(this)
        freeLineOptions.listener = freeLineOptionsListener

        selectCursorOptions.setBoardFragment(this)
        selectCursorOptions.listener = selectCursorOptionsListener

        shapeOptions.setBoardFragment(this)
        shapeOptions.listener = shapeOptionsListener

        eraserOptions.setBoardFragment(this)
        eraserOptions.listener = eraseOptionsListener

        mathOptions.setBoardFragment(this)
        mathOptions.listener = mathOptionsListener

        // The image options are built here, not with the other screens, because they need the
        // ownership flag.
        imageOptions = ImageOptionsScreen(viewModel.isOwner())
        imageOptions.setBoardFragment(this)
        imageOptions.listener = imageOptionsListener

        toolsToolbarScreen.setBoardFragment(this)
        toolsToolbarScreen.listener = drawingToolClickListener

        notificationScreen.setBoardFragment(this)
        callNotificationScreen.setBoardFragment(this)
        // The join button in the call notification goes through the same path as the call button,
        // so an active recording is checked first.
        callNotificationScreen.joinCallClickListener = View.OnClickListener {
            startOrJoinCall()
        }
    }

    private fun initListeners(binding: FragmentBoardBinding) {
        binding.toolsToolbar.home?.setOnClickListener {
            MixpanelBoardTrack.logBoardBackButtonClick()
            onBackPressed()
        }

        binding.expandButton?.setOnClickListener {
            collaborationViewModel.onExpandButtonClick()
        }

        binding.toolbar?.backButton?.setOnClickListener {
            MixpanelBoardTrack.logBoardBackButtonClick()
            onBackPressed()
        }

        binding.toolbar?.moreMenuButton?.setOnClickListener {
            LogUtils.log(binding, "on show more menu click")
            MixpanelBoardTrack.logBoardSettingsButtonClick()
            boardMoreMenu?.show()
        }

        binding.toolbar?.startCallButton?.setOnClickListener {
            MixpanelBoardTrack.logCallButtonClick("Header")
            onCallButtonClick()
        }

        binding.toolbar?.inviteButton?.setOnClickListener {
            onInviteButtonClick()
        }

        binding.toolsToolbar.nextPageButton?.setOnClickListener {
            // Page order is the position in the picker, and page number is the page's id. For
            // example, with 5 pages and order 4 selected, the owner of an unfinished board adds a
            // page; for anyone else the tap does nothing. With order 2 selected, the current
            // thumbnail is saved and the view jumps to the page at order 3.
            pagePickerFragment?.let { pagePickerFragment ->
                val selectedPageOrder = pagePickerFragment.selectedPageOrder
                val maxPagesCount = pagePickerFragment.pagesCount

                if (!viewModel.board.isFinished &&
                    selectedPageOrder >= maxPagesCount - 1 &&
                    viewModel.isOwner() /* Only owner can add new pages */
                ) {
                    pagePickerFragment.addPage(
                        activity,
                        CreatePageClickSource.PAGE_STEPPER
                    )
                } else if (selectedPageOrder < maxPagesCount - 1) {
                    savePageThumbnail()
                    val newPageOrder = selectedPageOrder + 1
                    jumpToPage(
                        pagePickerFragment.getPageNumber(newPageOrder)
                    )
                    MixpanelService.logEvent(
                        "Change Page Click",
                        BoardFragmentStepperParams(
                            this,
                            pagePickerFragment
                        )
                    )
                }
            }
        }

        // As with next, a null picker gets no action.
        binding.toolsToolbar.previousPageButton?.setOnClickListener {
            pagePickerFragment?.let { pagePickerFragment ->
                val selectedPageOrder = pagePickerFragment.selectedPageOrder

                // At the first page the tap is ignored. Otherwise the current page's thumbnail is
                // saved before moving back one order.
                if (selectedPageOrder <= 0) {
                    return@setOnClickListener
                }

                savePageThumbnail()

                val newPageOrderPicker = selectedPageOrder - 1
                jumpToPage(
                    this@BoardFragment.pagePickerFragment!!.getPageNumber(newPageOrderPicker)
                )
                MixpanelService.logEvent(
                    "Change Page Click",
                    BoardFragmentStepperParamsChecked(this)
                )
            }
        }

        binding.toolsToolbar.pagePickerButton?.setOnClickListener {
            pagePickerClicked()
        }

        binding.toolbar?.pagePickerButton?.setOnClickListener {
            pagePickerClicked()
        }

        binding.toolbar?.assessmentButton?.setOnClickListener {
            viewModel.assessmentPickerStateVisibilityEvent(true)
        }

        binding.toolsToolbar.assessmentButton?.setOnClickListener {
            viewModel.assessmentPickerStateVisibilityEvent(true)
        }

        // Requires boardMoreMenu, which initViews created.
        boardMoreMenu!!.listener = boardMoreMenuListener

        binding.assessmentPickerContainer.translationListener = object : SwipeCollapsibleLayout.TranslationListener() {
            override fun onVisibleWidthChanged(width: Int) {
                // Swiping the assessment picker fully closed, to a visible width of 0, reports it
                // as closed so the view model's state stays in step.
                if (width == 0){
                    viewModel.assessmentPickerStateVisibilityEvent(false)
                }
            }

            override fun onVisibleHeightChanged(height: Int) {}

        }
    }

    private fun initViewModels() {
        initLiveKitCallViewModel()
    }

    /**
     * setCallState shows the call notification only for LIVEKIT_CALL_STARTED. HIDDEN also resets
     * the top bar and dismisses the start-call preview. IDLE and IN_LIVEKIT_CALL just hide the
     * notification.
     */
    enum class CallUIState {
        HIDDEN,
        IDLE,
        LIVEKIT_CALL_STARTED,
        IN_LIVEKIT_CALL,
    }

    /**
     * All collectors here are bound to the view lifecycle, so they are registered again each time
     * the view is recreated.
     */
    private fun initObservers() = viewModel.run {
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

        viewModel.ratio.collectInLifecycle(viewLifecycleOwner, Lifecycle.State.STARTED) { ratio ->
            freeLineOptions.ratio = ratio
            eraserOptions.ratio = ratio
        }

        paperUiState.collect(viewLifecycleOwner) { state ->
            when (state) {
                // When the paper opens while the assessment fragment exists, OPENED is confirmed.
                // If the fragment is missing, the board state is applied again. On CLOSED, an
                // expanded collaboration bar is collapsed.
                UiState.OPENED -> {
                    if (childFragmentManager.contains(AssessmentBoardFragment::class)) {
                        viewModel.updatePaperUiState(UiState.OPENED)
                    } else {
                        setBoardUiState(this.boardUiState.value)
                    }
                }
                UiState.CLOSED -> {
                    if (collaborationViewModel.isExpanded.value) {
                        collaborationViewModel.onExpandButtonClick()
                    }
                }
                else -> Unit
            }
        }
        assessmentButtonVisibility.collect(viewLifecycleOwner) { visible ->
            binding?.run {
                updateAssessmentButtonVisible(visible)
            }
        }
        lastDrawingToolBarCoordinateUpdate.collect(viewLifecycleOwner) {
            // The strip is positioned only on tablets in portrait.
            if (isTablet && !isLandscape) updateDrawingToolPosition()
        }

        // The assessment badge is tracked only for owners.
        if (viewModel.isOwner()) {
            showAssessmentBadge.collect(viewLifecycleOwner) { showBadge ->
                binding?.toolsToolbar?.badgeNew?.visibility = if (showBadge) View.VISIBLE else View.GONE
                binding?.toolbar?.badgeNew?.visibility = if (showBadge) View.VISIBLE else View.GONE
            }
        }
        collaborationViewModel.run {
            if (isTablet) {
                isExpanded.collect(viewLifecycleOwner) { expanded ->
                    binding?.expandButton?.isSelected = expanded
                }
                clickedOptionsEvent.collect(viewLifecycleOwner) {
                    when (it) {
                        CollaborationOptionType.START_CALL -> onCallButtonClick()
                        CollaborationOptionType.START_RECORDING -> checkAndStartScreenRecording()
                        // The chat option is ignored until chat has been enabled, the same as in
                        // the more menu.
                        CollaborationOptionType.CHAT -> if (chatOptionEnabled) {
                            if (isChatOpen()) closeChat() else openChat()
                        }
                        else -> {}
                    }
                }
            }
        }
        chatViewModel.onCloseChatClick.collect(viewLifecycleOwner) {
            closeChat()
        }
    }

    private fun initAssessment() = binding?.apply {
        // Templates are requested, and an assessment already running in the session is opened
        // right away.
        viewModel.getAssessmentTemplates()
        updateAssessmentUiState(sessionTaskExecutor.sessionManager.assessment)
    }

    private fun initLiveKitCallViewModel() {
        liveKitViewModel.run {
            // Skip the current state and react only to later call state changes
            stateFlow.drop(1).onEach { state ->
                if (state == CallState.CONNECTED) {
                    updateStartCallAndRecordingButtonsVisibility(ActionType.HIDE)
                    dismissProgress()
                } else if (state == CallState.IDLE) {
                    updateStartCallAndRecordingButtonsVisibility(ActionType.SHOW)
                    dismissProgress()
                }
                // When an owner's LiveKit state returns to IDLE while the conference still reports
                // a started call, the call UI is hidden instead of being recalculated. Every other
                // state change goes through updateCallUiState.
                val conference = sessionTaskExecutor.sessionManager.conference
                if (state == CallState.IDLE && conference != null && conference.isCallStarted() && viewModel.isOwner()) {
                    setCallState(CallUIState.HIDDEN)
                } else {
                    updateCallUiState()
                }
            }.launchIn(viewLifecycleOwner.lifecycleScope)
        }
    }

    private fun updateStartCallAndRecordingButtonsVisibility(action: ActionType) {
        // The start-call and recording actions are shown or hidden together, in the collaboration
        // bar and in the phone dialog menu.
        if (action == ActionType.SHOW) {
            collaborationViewModel.updateRecordingActionVisibility(action)
            collaborationViewModel.updateStartCallActionVisibility(action)
            (boardMoreMenu as? BoardMoreMenuDialog)?.setRecordingVisible(true)
        } else {
            collaborationViewModel.updateRecordingActionVisibility(ActionType.HIDE)
            collaborationViewModel.updateStartCallActionVisibility(ActionType.HIDE)
            (boardMoreMenu as? BoardMoreMenuDialog)?.setRecordingVisible(false)
        }
    }

    override fun onSelectColor(tool: Int, color: Int, style: Paint.Style) {
        LogUtils.log(this, "onSelectColor")
        when (tool) {
            // Free line
            1 -> {
                // Free-line colour goes through the options listener first, which applies and
                // saves it, and then updates the panel's swatch.
                freeLineOptionsListener.onColorPicked(color)
                freeLineOptions.setColor(color)
            }
            // Shape
            2 -> {
                shapeOptionsListener.onColorPicked(color, style)
            }
            // Text
            3 -> {
                // Text colour is applied to the live action only while the text tool is active. It
                // is saved in every case.
                if (viewModel.activeTool is TextTool) {
                    drawingFragment.updateCurrantActionColor(color, style)
                }
                settings.textColor = color
            }
            // Formula editor
            4 -> {
                val fragment = childFragmentManager
                    .findFragmentByTag(EditFormulaFragment::class.simpleName
                ) as EditFormulaFragment?
                fragment?.setColor(color)
            }
        }
    }

    /**
     * Stop video recording
     */
    override fun onStopRecording(exitPage: Boolean) {
        // Recording stops at once. When leaving was requested, the activity's back action runs
        // next and reaches this fragment's back callback.
        LogUtils.log(this, "Stop recording click")
        stopScreenRecordingNow()
        if (exitPage) {
            activity?.onBackPressed()
        }
    }

    /**
     * Resume video recording
     */
    override fun onResumeRecording() {
        // Resumes after the stop dialog is cancelled.
        resumeScreenRecording()
    }


    /**
     * Stop recording for call
     */
    override fun onStopRecordingToStartCall() {
        // Recording is stopped first, so startOrJoinCall no longer finds an active recording and
        // does not ask again.
        stopScreenRecordingNow()
        startOrJoinCall()
    }

    override fun onItemRenamed(id: String, name: String, requestCode: Int) {
        LogUtils.log(this, "onItemRenamed")
        // Boards that have a server id are renamed through the sync executor. Local boards are
        // reloaded, renamed and saved directly, with the tablet collaboration bar kept in step.
        // The id.toLong() call throws for an id that is not numeric.
        if (viewModel.board.serverId != null) {
            syncTaskExecutor.renameBoard(id.toLong(), name)
        } else {
            val board =
                DrawingManager.getBoard(viewModel.board.id) ?: return

            viewModel.board = board
            viewModel.board.name = name
            if (isTablet) collaborationViewModel.board = viewModel.board
            DrawingManager.updateDrawing(viewModel.board)
        }
        MixpanelBoardTrack.logBoardRenamed()

        // Continue with the action that asked for the rename
        when (requestCode) {
            1 -> activity?.onBackPressed()
            2 -> prepareBroadcast()
        }
    }

    override fun onStartVideoCall(options: LiveKitOptions?) {
        startLiveKitVideoCall(options)
    }

    internal fun onChangePageSettings(selectedType: String?, selectedColor: String) {
        LogUtils.log(this@BoardFragment,
            "onChangePageSettings. type = $selectedType  color = $selectedColor")
        // pageModified forces a new thumbnail on exit. The !! throws if no background type was
        // selected.
        pageModified = true
        // Update UI
        drawingFragment.setBackground(selectedType!!, selectedColor)
        // Save to DB
        val id = viewModel.board.id
        sessionTaskExecutor.updatePageBackgroundType(id, drawingFragment.currentPageNumber,
            selectedType, selectedColor)
    }

    override fun onPdfCreated(file: File) {
        LogUtils.log(this, "onPdfCreated")
        activity?.let {
            // The FileProvider authority must match the provider declared for the app. The intent
            // grants read access to the shared file, and a snackbar is shown when no app can take
            // it.
            val intent = it.makePdfShareIntent(
                FileProvider.getUriForFile(it, "com.zalrorex.liveboard.fileProvider", file))
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            val intentChooser = Intent.createChooser(intent, "Share File")
            val isLaunched = startActivityIfFound(intentChooser, it)
            if (!isLaunched) {
                showSnackbar(R.string.warning_share_pdf_app_not_found)
            }
        }
    }

    /*
    ################################
            Onboarding Flows
    ################################
    */
    private fun openGraphOnBoarding() {
        // Each onboarding screen is opened only when no fragment with the checked tag exists in
        // the parent manager.
        parentFragmentManager.findFragmentByTag(EditGraphFragment::class.simpleName) ?: run {
            navigate(
                R.id.board_fragment_container,
                GraphOnBoardingFragment.newInstance()
            )
        }
    }

    private fun openImageOnBoarding() {
        parentFragmentManager.findFragmentByTag(ImageOnBoardingFragment::class.simpleName) ?: run {
            navigate(
                R.id.board_fragment_container,
                ImageOnBoardingFragment.newInstance()
            )
        }
    }

    private fun openLiveKitOnBoarding() {
        parentFragmentManager.findFragmentByTag(LiveKitOnBoardingFragment::class.simpleName)
            ?: run {
            navigate(
                R.id.board_fragment_container,
                LiveKitOnBoardingFragment.newInstance()
            )
        }
    }

    private fun initGraphOnBoardingFlow() {
        graphOnBoardingViewModel.graphOnBoarding
            .collectInLifecycle(viewLifecycleOwner, Lifecycle.State.STARTED) { isGraphOnBoardingVisible ->

                if (isGraphOnBoardingVisible) {
                    // When the onboarding becomes visible, the graph editor opens with the current
                    // graph's state if a graph tool is active, and empty otherwise.
                    val currentActiveTool = viewModel.activeTool
                    if (currentActiveTool !is GraphTool) {
                        openEditGraph(null)
                    } else {
                        val state = currentActiveTool.action?.graph
                        openEditGraph(graphState = state)
                    }
                }
            }
    }

    private fun initImageOnBoardingFlow() {
        imageOnBoardingViewModel.imageOnBoarding
            .collectInLifecycle(viewLifecycleOwner, Lifecycle.State.STARTED) { isImageOnBoardingVisible ->

                if (isImageOnBoardingVisible) {
                    // Opens the image options anchored to the toolbar's image button, just as a
                    // normal tap does when no tour is pending.
                    switchToDrawingOption(ToolOption.IMAGE)
                    val view = toolsToolbarScreen.binding?.fillable
                    view?.let {
                        binding?.optionsLayout?.expand(it)
                    }
                }
            }
    }

    private fun initLiveKitOnBoardingFlow() {
        liveKitOnBoardingViewModel.livekitOnBoarding
            .collectInLifecycle(viewLifecycleOwner, Lifecycle.State.STARTED) { isCollaborationOnBoardingVisible ->

                if (isCollaborationOnBoardingVisible) {
                    // Finished boards are ignored. Shared boards go to the invite dialog. Unshared
                    // boards are shared at once with default BoardOptions, skipping
                    // ShareBoardDialog.
                    if (!viewModel.board.isFinished) {
                        if (viewModel.board.isShared) {
                            navigateToInviteDialog()
                        } else {
                            prepareBroadcast(BoardOptions())
                        }
                    }
                }
            }
    }

    /*
    ################################
                Dialogs Callbacks
    ################################
    */
    override fun onWarningDialogPositiveButtonClick() {
        // Exits the board once the "session stopped" warning is acknowledged.
        exitBoard()
    }

    override fun onImportPdfPages(importConfigs: PdfConverterService.ImportPdfConfigs) {
        // Pages are inserted right after the selected page; for example, with order 2 selected,
        // import starts at order 3. Without a picker nothing happens.
        if (pagePickerFragment == null) return
        importConfigs.drawingId = viewModel.board.id
        importConfigs.pageStartOrder = pagePickerFragment!!.selectedPageOrder + 1
        ImportPdfInBoardDialog.newInstance(importConfigs)
            .show(childFragmentManager, ImportPdfInBoardDialog::class.simpleName)
    }

    override fun onPDFPagesAdded(pageNumbers: List<Int>) {
        // Jumps to the first imported page number. The picker reloads first if it exists, and an
        // empty list does nothing.
        if (pageNumbers.isNotEmpty()) {
            MixpanelService.logEvent("PDF Pages Imported") {
                addParam("sessionId", viewModel.board.serverId)
                pagePickerFragment?.let { addParam("pageCount", it.pagesCount) }
                addParam("pdfPagesCount", pageNumbers.size)
            }
            if (pagePickerOptionEnabled) pagePickerFragment!!.reloadPages()
            jumpToPage(pageNumbers[0])
        }
    }
    /**
     * Switches the page locally. A guest first saves a thumbnail of the page being left if none
     * exists yet. Image download priority moves to the new page, and the picker, canvas,
     * participant page and buttons are all updated. The !! throws if the picker was never created.
     */
    override fun onSelectPage(number: Int) {
        val oldPage = this.drawingFragment.currentPageNumber
        val fileFM = FileManager.getInstance(requireContext())
        val existingFile = fileFM.getPageThumbnail(this.viewModel.board.id, oldPage)
        if (!existingFile.exists() && !this.viewModel.isOwner()) {
            this.savePageThumbnail()
        }
        this.sessionTaskExecutor.sessionManager.resetDownloadImageFilePriority(this.viewModel.board.id, number)
        this.pagePickerFragment!!.selectPage(number)
        this.drawingFragment.changePage(number)
        this.viewModel.setParticipantCurrentPageNumber(number)
        this.updatePageButtonsState()
    }

    override fun onApplyFormula(formula: String, color: Int) {
        val tool = this.viewModel.activeTool
        // Switches to a FormulaTool only if another tool is active, then passes the formula text
        // and colour to the canvas.
        if (tool !is FormulaTool) {
            this.viewModel.activeTool = FormulaTool(isCopy = false)
        }
        this.drawingFragment.setFormulaInput(formula)
        this.drawingFragment.updateCurrantActionColor(color)
    }

    override fun onApplyGraph(graphState: JSONObject, base64Image: String, imageMimeType: String) {
        val tool = this.viewModel.activeTool
        // Same as for formulas: a GraphTool is made active if needed before the canvas gets the
        // graph state and image.
        if (tool !is GraphTool) {
            this.viewModel.activeTool = GraphTool(isCopy = false)
        }
        this.drawingFragment.setGraphState(graphState, base64Image)
    }

    private fun onShareButtonClick() {
        // While connected, the button offers to leave, and the dialog is told whether a call is
        // active. Otherwise it starts sharing.
        val isSharing = this.isLiveSessionConnected()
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
        // The event listener and message consumer are registered, and participants are observed
        // with the fragment as lifecycle owner.
        sm.addEventListener(this.eventListener)
        sm.messageNotificationConsumer = this.messageNotificationConsumer
        this.viewModel.participantsLiveData.observe(
            this,
            this.participantsObs
        )
    }

    private fun detachSession() {
        val sm = this.sessionTaskExecutor.sessionManager
        sm.removeEventListener(this.eventListener)
        sm.messageNotificationConsumer = null
        // Pointer dots from other users are removed when leaving the session.
        this.drawingFragment.removeAllPointerDotActions()
    }

    private fun updateBoardUiState() {
        // Shared boards still in progress need a connection. Without one, a board with a server id
        // opens the session and any other board exits. When connected, the owner is HOST and a
        // guest is JOINED_CAN_DRAW or JOINED according to draw permission. Finished boards are
        // FINISHED, and all others NOT_SHARED.
        if (this.viewModel.board.isShared && !this.viewModel.board.isFinished) {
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
                    val state =
                        if (this.sessionTaskExecutor.sessionManager.participant.isDrawingEnabled) {
                            BoardViewModel.BoardState.JOINED_CAN_DRAW
                        } else {
                            BoardViewModel.BoardState.JOINED
                        }
                    this.setBoardUiState(state)
                }
            }
        } else if (this.viewModel.board.isFinished) {
            this.setBoardUiState(BoardViewModel.BoardState.FINISHED)
        } else {
            this.setBoardUiState(BoardViewModel.BoardState.NOT_SHARED)
        }
    }

    private fun updateCallUiState() {
        // The call UI is hidden without a live session. With one, the order is: in this user's
        // LiveKit call, then a call started by others, then owner idle, and otherwise hidden.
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

    private fun setCallState(state: CallUIState) {
        // Does nothing without a context.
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
                // The preview dialog is found by its exact class among the child fragments and
                // dismissed, so a call cannot be started from a hidden state.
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

    private fun updateAssessmentUiState(assessment: Assessment?) {
        // A null assessment leaves the UI unchanged. The owner opens it as tutor. A guest with an
        // assessment still running loses the assessment button and opens it to start; otherwise it
        // opens as finished.
        if (assessment == null) {
            return
        }
        val type = if (this.viewModel.isOwner()) {
            ContentType.Tutor
        } else {
            if (assessment.isStarted) {
                this.binding?.updateAssessmentButtonVisible(setVisible = false)
                ContentType.Student.ToStart
            } else {
                ContentType.Student.Finished
            }
        }
        // Runs in the fragment's lifecycle scope. The assessment screen is added only when the
        // fetch succeeds and no such fragment is present yet.
        this.lifecycleScope.launch {
            val response = this@BoardFragment.viewModel.getAssessmentToOpen(assessment.id)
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

    private fun updateTopBarChildrenAfterCall(): LayoutBoardTopBarBinding? {
        val binding = this.binding ?: return null
        val bindingTopBar = binding.toolbar ?: return null
        // After a call, the start-call button and the recording entry in the phone menu are shown
        // only in the HOST state.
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
        // The product-tour balloons are followed only for owners whose account has not passed the
        // tour.
        if (account != null && !account.isPassedProductTour && this.viewModel.isOwner()) {
            this.viewModel.currentStep.collectInLifecycle(
                this.viewLifecycleOwner,
                Lifecycle.State.CREATED,
            ) { step ->
                handleBalloonStep(account, binding, step)
            }
        }

        return binding
    }

    private fun resetScreenRecorderUIState() {
        // Does nothing until the recorder service is bound.
        val recorderState = this.recorderService?.state ?: return
        this.setScreenRecorderUIState(recorderState)
    }
    internal fun setScreenRecorderUIState(state: Int) {
        when (state) {
            // Recording is running; state 4 shows the controller as paused
            3,
            4 -> {
                // Tablets hide the recording action while a recording runs. Phones mark it as
                // started in the dialog menu.
                if (isTablet) {
                    collaborationViewModel.updateRecordingActionVisibility(
                        ActionType.HIDE
                    )
                } else {
                    (boardMoreMenu as? BoardMoreMenuDialog)?.apply {
                        setRecordingStarted(true)
                    }
                    (boardMoreMenu as? BoardMoreMenuDialog)?.apply {
                        setRecordingVisible(true)
                    }
                }
                // The controller screen is kept on the view model so it survives view recreation.
                // It is created once, then connected to this fragment and shown again.
                var recordingControllerScreen = viewModel.recordingControllerScreen
                if (recordingControllerScreen == null) {
                    recordingControllerScreen = RecordingControllerScreen()
                    viewModel.recordingControllerScreen = recordingControllerScreen
                }

                recordingControllerScreen.listener = recordingControllerListener
                recordingControllerScreen.setBoardFragment(this)
                recordingControllerScreen.show()

                recordingControllerScreen.setPaused(state == 4)
            }
            // No recording is running; the recording controller is removed
            1,
            5 -> {
                val currentAccount = accountPreferences.getCurrentAccount()
                val isEnterprise = currentAccount?.isEnterprise ?: false
                val isUpgradable =
                    currentAccount?.isSubscriptionUpgradable ?: false
                val canStartRecording =
                    currentAccount?.canStartScreenRecording ?: false
                // Shown only to owners, when the account is not enterprise and is upgradable, or
                // when it can record. For example, an upgradable enterprise account that cannot
                // record hides it.
                val newVisible =
                    viewModel.isOwner() && (!isEnterprise && isUpgradable || canStartRecording)

                if (isTablet) {
                    val action = if (newVisible) ActionType.SHOW else ActionType.HIDE
                    collaborationViewModel.updateRecordingActionVisibility(action)
                } else {
                    (boardMoreMenu as? BoardMoreMenuDialog)?.apply {
                        setRecordingVisible(newVisible)
                    }
                    (boardMoreMenu as? BoardMoreMenuDialog)?.apply {
                        setRecordingStarted(false)
                    }
                }

                // Removes the controller screen and drops both references, so the next recording
                // creates a fresh screen.
                viewModel.recordingControllerScreen?.let {
                    it.remove()
                    it.listener = null
                    viewModel.recordingControllerScreen = null
                }
            }
        }
    }

    private fun setChatEnabled(enabled: Boolean) {
        chatViewModel.setChatState(if (enabled) ChatState.ENABLED else ChatState.DISABLED)
    }

    private fun updateUndoRedoState() {
        // Passes the canvas's cursor, locked position and action count to the toolbar.
        toolsToolbarScreen.updateUndoRedo(
            drawingFragment.getLastActionCursor(),
            drawingFragment.getLockedPosition(),
            drawingFragment.getActionsCount()
        )
    }

    private fun updatePageButtonsState() {
        // Without a picker nothing changes. For example, order 2 of 5 pages shows "3/5". The next
        // button shows the add icon only on the last page for the owner of an unfinished board. On
        // finished boards it is disabled on the last page, and the previous button is disabled on
        // the first.
        pagePickerFragment?.let { pagePickerFragment ->
            val currentPageIndex = pagePickerFragment.selectedPageOrder
            val pageCnt = pagePickerFragment.pagesCount
            BoardProperties.pageCount = pageCnt
            val pageNumberText = "${currentPageIndex + 1}/${pageCnt}"
            val isFinished = viewModel.board.isFinished
            val isOwner = viewModel.isOwner()
            val nextPageIconId =
                if ((currentPageIndex == pageCnt - 1) && !isFinished && isOwner) R.drawable.ic_add_white else R.drawable.ic_navigate_next
            binding?.apply {
                setPagePickerButtonText(this, pageNumberText)
                setNextPageButtonIcon(this, nextPageIconId)
                setNextPageButtonEnabled(this, !isFinished || (currentPageIndex < pageCnt - 1))
                setPreviousPageButtonEnabled(this, currentPageIndex > 0)
            }
        }
    }

    private fun enableChatOption() {
        // The chat fragment is added once, after the chat view model gets the board, the owner
        // flag and the finished or enabled state. It commits allowing state loss, and the panel
        // reopens if it was open before recreation.
        chatOptionEnabled = true
        val fm = childFragmentManager

        if (!fm.contains(ChatFragment::class)) {
            val chatEnabled =
                sessionTaskExecutor.sessionManager.boardOptions.chatEnabled

            chatViewModel.boardId = viewModel.board.id
            chatViewModel.isOwner = viewModel.isOwner()
            chatViewModel.setChatState(viewModel.board.isFinished, chatEnabled = chatEnabled)
            childFragmentManager.beginTransaction()
                .replace(
                    R.id.chatFragmentContainer,
                    ChatFragment(),
                    ChatFragment::class.simpleName
                ).commitAllowingStateLoss()
        }

        if (isChatScreenOpen) openChat()
    }

    /**
     * The !! on the binding throws once the view has been destroyed.
     */
    private fun isPagePickerOpen() = binding?.pagePickerFragmentContainer!!.isExpanded()

    private fun openPagePicker() {
        // The current page's thumbnail is saved before the picker opens, so the picker can show it
        // up to date.
        savePageThumbnail()
        binding?.pagePickerFragmentContainer?.expand()
    }

    private fun closePagePickerIfShown() {
        if (isPagePickerOpen()) closePagePicker()
    }

    private fun closePagePicker() {
        binding?.pagePickerFragmentContainer?.collapse()
    }

    private fun startExportProcess(id: Long) {
        LogUtils.log(this, "startExportProcess")
        // Does nothing without an activity. Otherwise it starts the export service and shows the
        // progress dialog, whose onPdfCreated callback shares the file.
        val context = activity ?: return
        context.startService(PdfConverterService.getExportPdfIntent(context, id))
        ExportPdfDialog.newInstance()
            .show(childFragmentManager, ExportPdfDialog::class.java.simpleName)
    }

    private fun isFormulaEditorOpen(): Boolean {
        return childFragmentManager.findFragmentByTag(EditFormulaFragment::class.simpleName) != null
    }

    private fun openEditFormula(formula: String?, color: Int) {
        // Only one formula editor can exist. A second request while one is present is ignored.
        val fm = childFragmentManager
        val f = fm.findFragmentByTag(EditFormulaFragment::class.simpleName)
        if (f != null) return

        EditFormulaFragment.show(fm, formula, color)
    }

    private fun closeEditFormula() {
        val fm = childFragmentManager
        fm.findFragmentByTag(EditFormulaFragment::class.simpleName)?.let {
            fm.beginTransaction().remove(it).commit()
        }
    }

    private fun openEditGraph(graphState: JSONObject?) {
        val fm = childFragmentManager
        val f = fm.findFragmentByTag(EditGraphFragment::class.simpleName)
        if (f != null) return
        // Tablets show the graph editor through its show helper. Phones add it over the root view.
        // As with formulas, an existing editor blocks a new one.
        if (isTablet) {
            EditGraphFragment.show(fm, graphState)
        } else {
            fm.beginTransaction()
                .add(
                    R.id.rootView,
                    EditGraphFragment.newInstance(graphState),
                    EditGraphFragment::class.simpleName
                )
                .commit()
        }
    }

    private fun openChat() = binding?.apply {
        if (!isChatOpen()) {
            LogUtils.log(this, "openChat")
            // If the container has not been laid out, it is measured first so the slide starts one
            // full width off to the right. It becomes visible when the animation starts, and the
            // messages scroll to the end.
            isChatScreenOpen = true
            val chatFragmentContainer = chatFragmentContainer
            chatFragmentContainer.apply {
                // Measure if the view is not laid out yet
                if (measuredWidth == 0) {
                    measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }
                // Translate position before start animation
                translationX = measuredWidth.toFloat()

                animate()
                    .translationX(0f)
                    .setDuration(OPEN_CHAT_DELAY_MILLI_SECOND)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationStart(animation: Animator) {
                            chatFragmentContainer.visibility = View.VISIBLE
                        }
                    })
                    .start()
            }
            chatViewModel.scrollToMessagesEnd()
        }
    }

    private fun isChatOpen(): Boolean {
        // Open means the container is VISIBLE. A missing binding or container counts as closed.
        return binding?.run {
            chatFragmentContainer != null && chatFragmentContainer.visibility == View.VISIBLE
        } ?: false
    }

    private fun closeChat() = binding?.apply {
        MixpanelBoardTrack.logChatCloseButtonClick()
        // Slides the panel out one full width and hides it when the animation ends. The chat is
        // not checked for being open first.
        isChatScreenOpen = false
        chatFragmentContainer.apply {
            // Translate position before close animation
            translationX = 0f

            animate()
                .translationX(measuredWidth.toFloat())
                .setDuration(OPEN_CHAT_DELAY_MILLI_SECOND)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        this@apply.visibility = View.GONE
                    }
                })
                .start()
        }
    }



    private fun switchToDrawingOption(option: ToolOption) {
        // At most one panel stays visible; TEXT leaves all of them hidden.
        selectCursorOptions.isVisible = option == ToolOption.CURSOR
        freeLineOptions.isVisible = option == ToolOption.FREE_LINE
        shapeOptions.isVisible = option == ToolOption.SHAPE
        eraserOptions.isVisible = option == ToolOption.ERASE
        mathOptions.isVisible = option == ToolOption.MATH
        imageOptions.isVisible = option == ToolOption.IMAGE
    }

    private fun onCallButtonClick() {
        LogUtils.log(this, "on start call click")
        // Toggles: ends the LiveKit call when in one. Otherwise it hides the call dot label and
        // starts or joins a call.
        if (liveKitViewModel.isInCall()) {
            endLiveKitCall()
        } else {
            accountPreferences.getCurrentAccount()?.shouldShowCallDotLabel = false
            startOrJoinCall()
        }
    }

    private fun showEndCallForExitDialog() {
        val context = context ?: return

        val messageResId = if (viewModel.isOwner()) {
            R.string.end_call_to_exit_message_as_host
        } else {
            R.string.end_call_to_exit_message_as_guest
        }

        // Confirming ends the call, turns off this dialog for the next attempt, and runs the back
        // handling again so the board can exit.
        AlertDialog.Builder(context)
            .setTitle(R.string.call_in_process)
            .setMessage(messageResId)
            .setPositiveButton(R.string.end_call_button_exit_board) { _, _ ->
                endLiveKitCall()
                shouldShowEndCallDialogOnExit = false
                onBackPressed()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun openCameraToTakePhoto() {
        val context = context ?: return
        // The camera gets a content Uri from the app's FileProvider for the temporary image file.
        // If no camera app opens, a snackbar is shown.
        val contentUri = FileProvider.getUriForFile(
            context,
            "com.zalrorex.liveboard.fileProvider",
            FileManager.getTempImageActionFile(context)
        )
        val isOpened = takePhotoLauncher.launchActivity(contentUri)

        if (!isOpened) showSnackbar(R.string.warning_gallery_app_not_found)
    }

    private fun startOrJoinCall() {
        // An active recording has to be stopped first. The dialog's confirmation continues through
        // onStopRecordingToStartCall.
        if (isScreenRecordingStarted())
            StopRecordingForCallDialog.show(childFragmentManager)
        else
            checkAndJoinCall()
    }

    private fun checkAndJoinCall() {
        val conf = sessionTaskExecutor.sessionManager.conference
        // A started LiveKit conference shows the preview dialog, to rejoin for the owner and to
        // join for guests. Other providers join directly. With no call running, only an owner
        // allowed to start a call gets a create preview, and guests get nothing.
        if (conf != null && conf.isCallStarted()) {
            when (conf.provider) {
                CallProvider.LIVEKIT -> {
                    val action = when {
                        viewModel.isOwner() -> CallAction.ACTION_REJOIN_CALL
                        else -> CallAction.ACTION_JOIN_CALL
                    }
                    LiveKitOptions(
                        muted = sessionTaskExecutor.sessionManager.boardOptions.mutedOnJoin,
                        callAction = action
                    ).let { options ->
                        StartCallPreviewDialog.newInstance(options)
                            .show(childFragmentManager, StopRecordingDialog::class.simpleName)
                    }
                }
                else -> {
                    startLiveKitVideoCall(
                        options = LiveKitOptions(
                            muted = sessionTaskExecutor.sessionManager.boardOptions.mutedOnJoin,
                            callAction = CallAction.ACTION_JOIN_CALL
                        )
                    )
                }
            }
        } else if (viewModel.isOwner() && checkCanStartCall()) {
            LiveKitOptions(
                callAction = CallAction.ACTION_CREATE_CALL
            ).let { options ->
                StartCallPreviewDialog.newInstance(options)
                    .show(childFragmentManager, StopRecordingDialog::class.simpleName)
            }
        }
    }

    private fun checkCanStartCall(): Boolean {
        // A null result from canStartCall means the call is allowed. Otherwise the upgrade dialog
        // is shown and false is returned.
        val allowed = AccountUIConfigs.canStartCall() == null
        LogUtils.log(this@BoardFragment, "Check can start call $allowed")
        if (!allowed) {
            navigate(
                R.id.board_fragment_container,
                UpgradeDialog.newInstance(SubscriptionDialog.Source.START_CALL)
            )
            return false
        }
        return true
    }

    private fun startLiveKitVideoCall(options: LiveKitOptions?) {
        context ?: return
        // Any recording still running is stopped before the call screen opens.
        if (isScreenRecordingStarted()) stopScreenRecordingNow()
        openLiveKit(options)
    }

    private fun endLiveKitCall() {
        // Does nothing outside a call. Otherwise it sets the LiveKit state to IDLE.
        if (!liveKitViewModel.isInCall()) return
        liveKitViewModel.state = CallState.IDLE
    }

    private fun disableFormulaIfNeeded() {
        // When the LaTeX service reports state 2, the formula button is hidden, and an active
        // formula tool is replaced by the marker.
        if (LatexToSVGService.getInstance(requireActivity().application).state == 2) {
            toolsToolbarScreen.setFormulaToolVisible(false)
            if (viewModel.activeTool is FormulaTool) {
                viewModel.activeTool = MarkerTool
                viewModel.resetTool = MarkerTool
            }
        }
    }


    //record board
    private fun isScreenRecordingStarted(): Boolean {
        // Any state other than 1 or 5 counts as started, which includes the paused state 4. No
        // bound service means not started.
        if (recorderService == null) return false
        return recorderService?.state != 5 &&
                recorderService?.state != 1
    }

    private fun checkAndStartScreenRecording() {
        // Toggles recording. A running recording goes to the stop dialog. With a context, limit
        // errors open the upgrade dialog; otherwise the audio permission check starts the chain
        // that leads to the projection request.
        when {
            isScreenRecordingStarted() -> stopScreenRecording(exitBoard = false)
            context == null -> { }
            else -> {
                val error = AccountUIConfigs.canCreateRecording()
                if (error != null) {
                    if (error.msg == R.string.error_max_recordings_count_reached) {
                        MixpanelService.logEvent("Create Recording above Limit")
                        navigateToUpgradeDialog(SubscriptionDialog.Source.UPLOAD_RECORDING_LIMIT)
                    } else {
                        navigateToUpgradeDialog(SubscriptionDialog.Source.START_LOCAL_RECORDING)
                    }
                } else {
                    audioPermissionDelegatorForScreenRecording.checkAndRequestPermission()
                }
            }
        }
    }

    private fun requestMediaProjectionToStartScreenRecording() {
        // The system screen-capture consent is requested, and screenRecordingLauncher receives the
        // result.
        val context: Context = context ?: return
        val mediaProjectionManager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val intent = mediaProjectionManager.createScreenCaptureIntent()
        screenRecordingLauncher.launch(intent)
    }

    private fun pauseScreenRecording() {
        MixpanelBoardTrack.logPauseRecordingButtonClick()
        // Does nothing when the service is not bound. Resume follows the same rule.
        recorderService?.pause()
    }

    private fun resumeScreenRecording() {
        MixpanelBoardTrack.logResumeRecordingButtonClick()
        recorderService?.resume()
    }

    private fun stopScreenRecording(exitBoard: Boolean) {
        MixpanelBoardTrack.logStopRecordingButtonClick()
        recorderService?.also {
            // state 4 is the paused state
            val paused = it.state != 4
            if (paused) it.pause()
            if (it.state == 4) {
                StopRecordingDialog.newInstance(exitBoard, paused)
                    .show(childFragmentManager, StopRecordingDialog::class.simpleName)
            }
        }
    }

    private fun prepareBroadcast(shareOptions: BoardOptions? = null) {
        // Needs a context and a current account. An unnamed board asks for a name first with
        // request code 2, and sharing resumes after the rename. Accounts allowed to share either
        // share directly with the given options or open ShareBoardDialog. Otherwise only
        // upgradable accounts see the upgrade dialog.
        val context: Context = context ?: return
        val account = accountPreferences.getCurrentAccount() ?: return
        if (viewModel.board.name.isNullOrEmpty()) {
            val item = InputDialog.Item.BOARD
            InputDialog.newInstance(viewModel.board.id, viewModel.board.name, item, 2)
                .show(childFragmentManager, InputDialog::class.java.simpleName)
        } else if (account.canShareSession) {
            if (shareOptions != null) sessionTaskExecutor.shareSession(
                viewModel.board.id,
                shareOptions
            )
            else ShareBoardDialog.newInstance(viewModel.board.id)
                .show(childFragmentManager, ShareBoardDialog::class.simpleName)
        } else if (account.isSubscriptionUpgradable) {
            navigateToUpgradeDialog(SubscriptionDialog.Source.SHARE_BOARD)
        }
    }

    private fun stopScreenRecordingNow() {
        // Stops at once, with no dialog.
        recorderService?.stop()
    }

    //project
    private fun pickImage() {
        // A snackbar is shown when no app can pick an image.
        val isActivityLaunched =
            pickImageLauncher.launchActivity(makePickImageFromFilesIntent())
        if (!isActivityLaunched) showSnackbar(R.string.warning_gallery_app_not_found)
    }

    private fun checkAndStartPickPdf() {
        val context: Context = context ?: return
        val account = accountPreferences.getCurrentAccount()
        // With no account, a sign-in notice is shown. With unlimited import, the page limit is
        // checked before the picker opens. Otherwise, when online, the account is synced with
        // caller code 3 so accountTaskObs checks again; when offline, only upgradable accounts see
        // the upgrade dialog.
        when {
            account == null -> {
                LogUtils.log(this, "Import PDF failed. reason: isn't signed in")
                AlertDialog.Builder(context)
                    .setTitle(R.string.account_required_dialog_title)
                    .setMessage(R.string.account_required_dialog_msg)
                    .setPositiveButton(R.string.ok, null)
                    .show()
            }

            account.canImportPDFUnlimited -> {
                val sessionPagesCount = PageManager.getPages(viewModel.board.id).size
                val error = AccountUIConfigs.canAddSessionPage(sessionPagesCount, viewModel.board)
                when {
                    error == null -> {
                        val isActivityLaunched = pdfImportLauncher.launchActivity(makePickLocalPdfIntent())
                        if (!isActivityLaunched) {
                            showSnackbar(R.string.warning_pdf_app_not_found)
                        }
                    }

                    // A limit error without a message is silently ignored.
                    error.msg != null -> {
                        showSnackbar(error.msg!!)
                    }
                }
            }

            else -> if (context.hasNetworkConnection()) {
                accountTaskExecutor.syncAccountData(
                    AccountTaskExecutor.CallerData(
                        BoardFragment::class,
                        3
                    )
                )
            } else if (account.isSubscriptionUpgradable) {
                navigateToUpgradeDialog(SubscriptionDialog.Source.IMPORT_PDF)
            }
        }
    }

    private fun importPdf(pdfFileUri: Uri) {
        // Checks the page limit again, because pages may have been added since the picker opened.
        // The viewer may import at most the remaining pages; for example, a limit of 50 with 42
        // pages allows 8.
        val sessionPagesCount = PageManager.getPages(viewModel.board.id).size
        val error = AccountUIConfigs.canAddSessionPage(sessionPagesCount, viewModel.board)
        if (error == null) {
            val configs = PdfConverterService.ImportPdfConfigs(
                pdfFileUri, -1L, null, 0, null, null, Corner.END, 0
            )
            val maxPagesCount: Int =
                viewModel.board.configuration.page.create.limit - sessionPagesCount
            PDFViewerDialog.newInstance(configs, maxPagesCount)
                .show(childFragmentManager, PDFViewerDialog::class.simpleName)
        } else {
            MixpanelService.logEvent("Create Page above Limit")
            if (error.msg != null) {
                showSnackbar(error.msg!!)
            }
        }
    }

    private fun exitBoard() {
        // Does nothing without an activity. Otherwise it saves changes, drops the pages consumer,
        // returns the newly shared flag and finishes.
        val activity = activity ?: return
        LogUtils.log(this, "exit board")
        saveBoardChanges()
        sessionTaskExecutor.sessionManager.pagesConsumer = null
        val intent = Intent().apply {
            putExtra("extra.is_new_shared", newShared)
        }
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }

    private fun saveBoardChanges() {
        // Finished boards are skipped unless this fragment finished them, and so are boards whose
        // thumbnail bitmaps were recycled. A thumbnail is saved for new actions since opening, for
        // an uninitialized board while online, or after a background change.
        val context: Context = context ?: return
        val board = DrawingManager.getBoard(viewModel.board.id) ?: return
        if (board.isFinished && !newFinished) return
        if (viewModel.thumbnailBitmapsRecycled) return
        val latestActionTime = ActionManager.getLatestCreatedActionTime(board.id)
        val hasNetworkConnection = context.hasNetworkConnection()
        if (initialLatestCreatedActionTime < latestActionTime
            || !board.isInitialized && hasNetworkConnection
            || pageModified
        ) {
            savePageThumbnail()
        }
    }

    /**
     * Regenerates the current page's thumbnail when the file is missing, older than the page's
     * latest action, or the page was modified. It passes that action time plus 1000 ms, so the
     * check is satisfied on the next call.
     */
    private fun savePageThumbnail() {
        val context = context ?: return
        val boardId = viewModel.board.id
        val pageNumber = drawingFragment.currentPageNumber

        val file = FileManager.getInstance(context).getPageThumbnail(boardId, pageNumber)
        var lastChangeTime = ActionManager.getLatestCreatedActionTime(boardId, pageNumber)
        // A page with no actions uses the current time. A missing file is still regenerated; an
        // existing one is regenerated only if the page was modified.
        if (lastChangeTime == 0L) {
            lastChangeTime = System.currentTimeMillis()
        }
        // Regenerate only when the stored thumbnail is missing, outdated or the page was modified
        if (!file.exists() || file.lastModified() < lastChangeTime || pageModified) {
            val bitmap = drawingFragment.createDrawingImage() ?: return
            val pageOrder = drawingFragment.getCurrentPageOrder()
            sessionTaskExecutor.savePageThumbnail(boardId, pageNumber, pageOrder, bitmap, lastChangeTime + 1000)
        }
    }

    private fun jumpToPage(pageNumber: Int) {
        // On an unfinished board with navigation locked, the options collapse and only the owner
        // publishes the page as the new active page. In every other case the page is selected
        // locally at once.
        if (!viewModel.board.isFinished && !viewModel.isPageNavigationEnabled.value) {
            binding?.optionsLayout?.collapse()
            if (viewModel.isOwner()) {
                sessionTaskExecutor.addActivePageAction(viewModel.board.id, pageNumber)
            }
        } else {
            onSelectPage(pageNumber)
        }
    }

    private fun showParticipantJoinMessage(participant: ParticipantEntity) {
        // Participants without a name get no join notice.
        val name = participant.name ?: return
        val notification = ParticipantJoinedNotification(name)
        notificationScreen.addNotification(notification)
    }

    private fun showEndCallMessage() {
        val notification = EndCallNotification
        notificationScreen.addNotification(notification)
    }

    private fun isLiveSessionConnected(): Boolean {
        // Connected means a live session exists and it belongs to this board. A session running
        // for another board counts as not connected.
        return sessionTaskExecutor.isSessionConnected() &&
                sessionTaskExecutor.getSessionBoardId() == viewModel.board.id
    }

    private fun showProgress() {
        // Both progress calls do nothing when the host is not a ProgressHandler.
        progressHandler?.showProgress()
    }

    private fun dismissProgress() {
        progressHandler?.dismissProgress()
    }

    private fun showSyncProgress(): FragmentBoardBinding? {
        return binding?.apply {
            // The rotation starts only when the icon is not already visible, so repeated start
            // results do not restart it. It turns around its own centre.
            if (syncProgress.visibility != View.VISIBLE) {
                syncProgress.visibility = View.VISIBLE
                val animation = RotateAnimation(
                    0f,
                    360f,
                    RotateAnimation.RELATIVE_TO_SELF,
                    0.5f,
                    RotateAnimation.RELATIVE_TO_SELF,
                    0.5f
                )
                animation.interpolator = LinearInterpolator()
                animation.duration = SYNC_PROGRESS_ANIMATION_DURATION
                animation.repeatCount = Animation.INFINITE
                syncProgress.startAnimation(animation)
            }
        }
    }

    private fun hideSyncProgress(): FragmentBoardBinding? {
        return binding?.apply {
            // Clears the animation before hiding, and does nothing when the icon is already gone.
            if (syncProgress.visibility != View.GONE) {
                syncProgress.clearAnimation()
                syncProgress.visibility = View.GONE
            }
        }
    }

    private fun openLiveKit(options: LiveKitOptions?) {
        // Offline users get a toast and no call screen. Otherwise progress is shown, which the
        // LiveKit state collector dismisses on CONNECTED or IDLE, and the call fragment gets the
        // options and the owner flag.
        val context = context ?: return
        if (!context.hasNetworkConnection()) {
            showToast(R.string.error_no_connection)
            return
        }
        showProgress()
        val fragment = LiveKitFragment.newInstance()
        navigate(
            R.id.livekitContainer,
            fragment,
            childFragmentManager,
            bundleOf(
                "arg.call_options" to options,
                "arg.owner" to viewModel.isOwner()
            )
        )
    }

    private fun navigateToUpgradeDialog(source: SubscriptionDialog.Source) {
        // Every upgrade prompt in this class passes through here, with the source that triggered
        // it.
        navigate(R.id.board_fragment_container, UpgradeDialog.newInstance(source))
    }

    private fun navigateToInviteDialog() {
        navigate(
            R.id.invite_container,
            InviteDialog.newInstance(viewModel.board.id),
            childFragmentManager
        )
    }

    internal fun onInviteButtonClick() {
        // Logs the header click with the server id, then opens the invite dialog in its own
        // container.
        LogUtils.log(this, "onInviteClick")
        MixpanelBoardTrack.logInviteButtonClick("Header", viewModel.board.serverId)
        navigateToInviteDialog()
    }

    private fun openAssessmentPicker(binding: FragmentBoardBinding) {
        // The click is logged even when the picker is already open. The picker fragment is added
        // only once.
        val role = accountPreferences.getCurrentAccount()?.role
        MixpanelAssessment.logOpenAssessmentsTabButtonClick(role)

        if (binding.assessmentPickerContainer.isExpanded()) {
            return
        }
        if (!childFragmentManager.contains(AssessmentPickerFragment::class)) {
            val fragment = AssessmentPickerFragment()
            navigate(
                R.id.assessment_picker_container, fragment, childFragmentManager
            )
        }
        binding.assessmentPickerContainer.expand()
    }

    private fun closeAssessmentPicker() {
        binding?.assessmentPickerContainer?.collapse()
    }

    private fun pagePickerClicked() {
        // Toggles the page picker. Opening it also saves the current page's thumbnail.
        if (isPagePickerOpen()) {
            LogUtils.log(this, "on close page picker")
            closePagePicker()
        } else {
            LogUtils.log(this, "on open page picker")
            MixpanelBoardTrack.logOpenPageListClick()
            openPagePicker()
        }
    }

    internal fun setNextAndPreviousPageButtonsVisibility(binding: FragmentBoardBinding, isVisible: Boolean) {
        // The next and previous page buttons are always shown or hidden together.
        setNextPageButtonVisible(binding, isVisible)
        setPreviousPageButtonVisible(binding, isVisible)
    }

    /**
     * The width taken by the picker group, an 8 dp margin and the drawing strip. For example, 316
     * + 24 (8 dp at 3×) + 400 = 740 px. A missing strip counts as 0.
     */
    internal fun getConstWidth(): Float {
        val context = requireContext()
        val margin = dpToPixel(8f, context)
        val drawingToolWidth = binding?.toolsToolbar?.drawingTool?.width ?: 0
        return pagePickerEndPosition + margin + drawingToolWidth
    }

    private fun showCollaborationBar() {
        // A new CollaborationBarFragment is created each time. Callers check that none is present
        // first.
        val fragment = CollaborationBarFragment()
        navigate(R.id.collaboration_fragment_container, fragment, childFragmentManager)
    }

    private fun setNextPageButtonEnabled(binding: FragmentBoardBinding, isEnabled: Boolean) {
        // Both enable helpers do nothing when the toolbar lacks the button.
        binding.toolsToolbar.nextPageButton?.apply {
            setEnabled(isEnabled)
        }
    }

    private fun setPreviousPageButtonEnabled(binding: FragmentBoardBinding, isEnabled: Boolean) {
        binding.toolsToolbar.previousPageButton?.apply {
            setEnabled(isEnabled)
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun setNextPageButtonIcon(binding: FragmentBoardBinding, iconResId: Int) {
        // Does nothing without a context, or when the drawable cannot be loaded.
        context?.let {
            it.getDrawable(iconResId)?.let { drawable ->
                binding.toolsToolbar.nextPageButton?.setIconImage(drawable)
            }
        }
    }

    private fun setPagePickerButtonText(binding: FragmentBoardBinding, text: CharSequence) {
        // The page counter text is kept the same on both toolbars.
        binding.toolsToolbar.pagePickerButton?.text = text
        binding.toolbar?.pagePickerButton?.text = text
    }

    private fun updateToolbarWidth(binding: FragmentBoardBinding, collaborationBarWidth: Int) {
        // The guideline percentage is 1 minus the bar's share of the display width. For example, a
        // 500 px bar on a 2000 px display puts the guideline at 0.75.
        val decorViewWidth = getDisplayWidth(requireContext())
        val toolbarWidthPercentage = 1f - (collaborationBarWidth.toFloat() / decorViewWidth.toFloat())
        binding.leftCollaboration?.setGuidelinePercent(toolbarWidthPercentage)
    }
}
