package com.zalrorex.liveboard.pages.fragments

import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.internal.StabilityInferred
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.zalrorex.liveboard.actions.Tool
import com.zalrorex.liveboard.colors.ColorPickerDialog
import com.zalrorex.liveboard.databinding.FragmentBoardBinding
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.SyncTaskExecutor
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
import com.zalrorex.liveboard.pages.dialogs.WarningDialog
import com.zalrorex.liveboard.pages.screens.CallNotificationScreen
import com.zalrorex.liveboard.pages.screens.ImageOptionsScreen
import com.zalrorex.liveboard.pages.screens.MathOptionsScreen
import com.zalrorex.liveboard.pages.screens.NotificationScreen
import com.zalrorex.liveboard.pages.screens.SelectPointerOptionsScreen
import com.zalrorex.liveboard.pages.screens.ToolsToolbarScreen
import com.zalrorex.liveboard.pages.screens.erase.EraseOptionsScreen
import com.zalrorex.liveboard.pages.screens.freeline.FreeLineOptionsScreen
import com.zalrorex.liveboard.pages.screens.shape.ShapeOptionsScreen
import com.zalrorex.liveboard.persistence.room.entity.ParticipantEntity
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferences
import com.zalrorex.liveboard.persistence.sharedPreferences.Settings
import com.zalrorex.liveboard.services.RecorderService
import com.zalrorex.liveboard.util.SerializableSparseIntArray
import com.zalrorex.liveboard.util.permission.PermissionDelegator
import com.zalrorex.liveboard.viewmodel.BoardViewModel
import com.zalrorex.liveboard.viewmodel.ChatViewModel
import com.zalrorex.liveboard.viewmodel.CollaborationViewModel
import com.zalrorex.liveboard.viewmodel.GraphOnBoardingViewModel
import com.zalrorex.liveboard.viewmodel.ImageOnBoardingViewModel
import com.zalrorex.liveboard.viewmodel.LiveKitOnBoardingViewModel
import com.zalrorex.liveboard.viewmodel.LiveKitViewModel
import com.zalrorex.liveboard.viewmodel.PageSettingsViewModel
import com.zalrorex.liveboard.widget.BoardMoreMenu

/**
 * The onReceive* callbacks carry a page index and extra data, such as whether the page is active
 * or a time, which the plain callbacks do not.
 */
internal interface PagesConsumer {
    fun onPagesLoaded()
    fun onPageAdded(pageIndex: Int)

    fun onDeletePage()
    fun onReceiveDeletePage(pageIndex: Int, isActivePage: Boolean)
    fun onPageSelected()
    fun onReceivePageSelected(time: Long, pageIndex: Int)
    /**
     * Lets a page ask whether a different page already requested follow.
     */
    fun isThereAnotherPageThatRequestedFollow(): Boolean
}

/**
 * Call recording and screen recording each get separate stop, pause and resume callbacks, so each
 * implementation handles one kind.
 */
internal interface RecordingControllerListener {
    fun onStopCallRecording()
    fun onStopScreenRecording()

    fun onPauseStopRecording()
    fun onPauseStopCallRecording()

    fun onResumeStartRecording()
    fun onResumeStartCallRecording()
}

internal interface MessageNotificationConsumer {
    fun onReceiveMessage()
    /**
     * containsMyReact is passed with the message id so one message can be updated without
     * reloading the rest.
     */
    fun updateChatMessages(messageId: String, containsMyReact: Boolean)
}

@StabilityInferred(parameters = 0)
class BoardFragment : Fragment(), ColorPickerDialog.Listener, StopRecordingDialog.Listener,
    InputDialog.Listener, StartCallPreviewDialog.Listener, WarningDialog.Listener, PDFViewerDialog.Listener,
    ImportPdfInBoardDialog.Listener, PagePickerFragment.Listener, ExportPdfDialog.Listener,
    EditFormulaFragment.Listener, EditGraphFragment.Listener, StopRecordingForCallDialog.Listener,
    DeleteDialog.Listener {

    companion object {
        private const val NOT_CHANGED = -1
        /**
         * Rename request codes 0, 1 and 2 must stay distinct from each other.
         */
        private const val RENAME_DIALOG_REQUEST_EXIT = 1
        private const val RENAME_DIALOG_REQUEST_NONE = 0
        private const val RENAME_DIALOG_REQUEST_SHARE = 2
        /**
         * These strings are storage keys. Renaming one means a value stored under the old key is
         * no longer found.
         */
        private const val STATE_CHAT_WINDOW_OPEN = "state.chat_window_open"
        private const val STATE_INITIAL_LATEST_CREATED_ACTION_TIME = "state.initial_latest_created_action_time"
        private const val STATE_NEW_FINISHED = "state.new_finished"
        private const val STATE_PAGES_CURSOR_POSITION = "state.cursor_positions"
        private const val STATE_PAGE_MODIFIED = "state.page_modified"
        /**
         * Task codes 2 to 6 must stay distinct. Three are public so other classes can pass them.
         */
        const val TASK_EXPORT_PDF = 6
        const val TASK_REQUEST_CHANGE_ON_JOIN_DRAWING_ACCESS = 5
        private const val TASK_REQUEST_IMPORT_PDF = 3
        private const val TASK_REQUEST_SHARE_BOARD = 4
        const val TASK_REQUEST_START_CALL = 2

        /**
         * Takes no arguments, matching the no-argument constructor the framework needs to recreate
         * a fragment.
         */
        fun newInstance(): BoardFragment = BoardFragment()
    }

    /**
     * Reading any lateinit field before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var accountTaskExecutor: AccountTaskExecutor
    private lateinit var audioPermissionDelegatorForScreenRecording: PermissionDelegator
    /**
     * Nullable, so every use must handle the case where no binding is set.
     */
    private var binding: FragmentBoardBinding? = null
    private var boardMoreMenu: BoardMoreMenu? = null
    private lateinit var cameraPermissionDelegator: PermissionDelegator
    private var chatOptionEnabled = false
    private lateinit var drawingFragment: DrawingFragment
    private lateinit var imageOptions: ImageOptionsScreen
    /**
     * Holds 0 until a real time is assigned.
     */
    private var initialLatestCreatedActionTime: Long = 0
    private var isChatScreenOpen = false
    private var isParticipantsPageDeleted = false
    private var isTablet = false
    private var newFinished = false
    private var newShared = false
    private var pageModified = false
    private var pagePickerFragment: PagePickerFragment? = null
    private var pagePickerOptionEnabled = false
    private lateinit var pagesCursorPosition: SerializableSparseIntArray
    private var participants: List<ParticipantEntity>? = null
    private var progressHandler: ProgressHandler? = null
    /**
     * Nullable, so callers must handle the time before a service instance is assigned.
     */
    private var recorderService: RecorderService? = null
    private lateinit var sessionTaskExecutor: SessionTaskExecutor
    private lateinit var syncTaskExecutor: SyncTaskExecutor

    /**
     * activityViewModels scopes these to the host activity, so other fragments of that activity
     * share them and they outlive a recreated fragment.
     */
    private val viewModel: BoardViewModel by activityViewModels()
    private val graphOnBoardingViewModel: GraphOnBoardingViewModel by activityViewModels()
    private val imageOnBoardingViewModel: ImageOnBoardingViewModel by activityViewModels()
    private val liveKitOnBoardingViewModel: LiveKitOnBoardingViewModel by activityViewModels()
    private val liveKitViewModel: LiveKitViewModel by activityViewModels()
    private val collaborationViewModel: CollaborationViewModel by activityViewModels()
    private val pageSettingsViewModel: PageSettingsViewModel by activityViewModels()
    private val chatViewModel: ChatViewModel by activityViewModels()

    private val settings: Settings
    private val accountPreferences: AccountPreferences
    private val freeLineOptions: FreeLineOptionsScreen
    private val selectCursorOptions: SelectPointerOptionsScreen
    private val shapeOptions: ShapeOptionsScreen
    private val mathOptions: MathOptionsScreen
    private val notificationScreen: NotificationScreen
    private val eraserOptions: EraseOptionsScreen
    private val toolsToolbarScreen: ToolsToolbarScreen
    private val callNotificationScreen: CallNotificationScreen
    private var firstSessionServiceConnection: Boolean
    private var shouldShowEndCallDialogOnExit: Boolean

    /**
     * Observers are kept as fields so the same instance can later be passed to removeObserver. A
     * new lambda would not match the registered one.
     */
    private val syncTaskObs: Observer<SyncTaskExecutor.Task>
    private val sessionTaskObs: Observer<SessionTaskExecutor.Task>
    private val accountTaskObs: Observer<AccountTaskExecutor.Task>
    private val activeToolObserver: Observer<Tool>
    private val participantsObs: Observer<List<ParticipantEntity>>
    private val collaborationBarWidthObserver: Observer<Int>

    private val recordingControllerListener: RecordingControllerListener
    private val eventListener: DrawingFragment.EventListener
    private val messageNotificationConsumer: MessageNotificationConsumer
    private val drawingListener: DrawingFragment.Listener
    private val drawingToolClickListener: ToolsToolbarScreen.Listener
    private val selectCursorOptionsListener: SelectPointerOptionsScreen.Listener
    private val freeLineOptionsListener: FreeLineOptionsScreen.Listener
    private val shapeOptionsListener: ShapeOptionsScreen.Listener
    private val eraseOptionsListener: EraseOptionsScreen.Listener
    private val mathOptionsListener: MathOptionsScreen.Listener
    private val imageOptionsListener: ImageOptionsScreen.Listener
    private val boardMoreMenuListener: BoardMoreMenu.Listener
    private val recorderServiceConnection: ServiceConnection
    private val recorderListener: RecorderService.Listener
    private val pagesConsumer: PagesConsumer

    /**
     * Result launchers have to be registered before the fragment reaches STARTED. As vals they get
     * assigned during construction, which always comes first.
     */
    private val takePhotoLauncher: ActivityResultLauncher<Uri>
    private val pickImageLauncher: ActivityResultLauncher<Intent>
    private val screenRecordingLauncher: ActivityResultLauncher<Intent>
    private val pdfImportLauncher: ActivityResultLauncher<Intent>
}
