/*
 * Holds the state of one open board screen: the active tool, the onboarding step queue, session
 * and page-navigation flags, one-shot UI events, and the page and thumbnail bitmaps.
 * onActivityCreated must run before anything that reads the lateinit board, such as isOwner,
 * exportPdf, getSharedStatus or getAssessmentToOpen. Bitmaps are allocated by initPageBitmaps and
 * initThumbnailBitmaps and released by recycle, with the two recycled flags tracking which set is
 * live. Analytics values in BoardProperties are cleared when the model is created, then filled
 * from the board and the current account. The init block waits for the first ratio passed to
 * setRatio before writing default stroke widths into settings.
 */
package com.zalrorex.liveboard.viewmodel

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zalrorex.liveboard.actions.ArrowTool
import com.zalrorex.liveboard.actions.CircleTool
import com.zalrorex.liveboard.actions.CopyableTool
import com.zalrorex.liveboard.actions.EraseTool
import com.zalrorex.liveboard.actions.HighlighterTool
import com.zalrorex.liveboard.actions.ImageTool
import com.zalrorex.liveboard.actions.LineTool
import com.zalrorex.liveboard.actions.MarkerTool
import com.zalrorex.liveboard.actions.OvalTool
import com.zalrorex.liveboard.actions.PathDataTool
import com.zalrorex.liveboard.actions.PointerTool
import com.zalrorex.liveboard.actions.RectangleTool
import com.zalrorex.liveboard.actions.SelectTool
import com.zalrorex.liveboard.actions.TextTool
import com.zalrorex.liveboard.actions.Tool
import com.zalrorex.liveboard.actions.TriangleTool
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.data.AssessmentPaperModel
import com.zalrorex.liveboard.domain.data.BoardSharedStates
import com.zalrorex.liveboard.domain.data.ParticipantStatus
import com.zalrorex.liveboard.domain.data.Plan
import com.zalrorex.liveboard.domain.manager.AssessmentRepository
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.GroupContactManager
import com.zalrorex.liveboard.domain.manager.PageManager
import com.zalrorex.liveboard.domain.manager.ParticipantManager
import com.zalrorex.liveboard.domain.manager.UiResponse
import com.zalrorex.liveboard.network.data.TrialSuggestion
import com.zalrorex.liveboard.network.data.TrialSuggestionDto
import com.zalrorex.liveboard.network.data.toTrialSuggestion
import com.zalrorex.liveboard.network.unleash.UnleashClient
import com.zalrorex.liveboard.pages.fragments.BoardFragment
import com.zalrorex.liveboard.pages.fragments.assessment.board.UiState
import com.zalrorex.liveboard.pages.screens.RecordingControllerScreen
import com.zalrorex.liveboard.pages.screens.erase.EraseOptionsScreen
import com.zalrorex.liveboard.pages.screens.freeline.FreeLineOptionsScreen
import com.zalrorex.liveboard.persistence.models.analytic.BoardProperties
import com.zalrorex.liveboard.persistence.room.entity.ContactEntity
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity
import com.zalrorex.liveboard.persistence.room.entity.ParticipantEntity
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.services.analytics.MixpanelBoardTrack
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.decodeToObject
import com.zalrorex.liveboard.util.defaultJsonConfiguration
import com.zalrorex.liveboard.widget.redesign.toolbar.ShapeThicknessToolbar
import com.zalrorex.liveboard.widget.redesign.toolbar.TextToolBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * Opt-in is needed for debounce, used in lastDrawingToolBarCoordinateUpdate.
 */
@OptIn(FlowPreview::class)
class BoardViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The declaration order matches the initial order of stepList, which makeCurrentStepPassed
     * consumes from the front.
     */
    enum class StepType {
        ADD_PEOPLE,
        INVITE,
        CALL,
        FINISH
    }

    enum class BoardState {
        HOST, JOINED, JOINED_CAN_DRAW, FINISHED, NOT_SHARED;

        /**
         * True only for HOST, JOINED and JOINED_CAN_DRAW.
         */
        fun isInSession() = this != NOT_SHARED && this != FINISHED;
    }

    /**
     * Written directly by init and resetActiveTool, which skips the analytics call that the
     * activeTool setter makes.
     */
    val activeToolLive = MutableLiveData<Tool>()
    /**
     * resetActiveTool restores this tool, or a copy of it when it is a CopyableTool.
     */
    var resetTool: Tool = SelectTool
    /**
     * Works as a queue: the head is the current step, and makeCurrentStepPassed removes it and
     * publishes the new head through currentStep.
     */
    val stepList: MutableList<StepType> = mutableListOf(
        StepType.ADD_PEOPLE,
        StepType.INVITE,
        StepType.CALL,
        StepType.FINISH
    )

    /**
     * Starts at ADD_PEOPLE so it agrees with the head of stepList before any step is passed.
     */
    private val mutableSteps: MutableStateFlow<StepType> = MutableStateFlow(StepType.ADD_PEOPLE)
    val currentStep: StateFlow<StepType> = mutableSteps

    /**
     * Recomputed only by updateConditionToShowTrialSuggestion.
     */
    private val mutableTrialSuggestion: MutableStateFlow<Boolean> = MutableStateFlow(false)

    val needToShowTrialSuggestion: StateFlow<Boolean>
        get() = mutableTrialSuggestion

    private val mutableBoardUiState = MutableStateFlow(BoardState.NOT_SHARED)
    val boardUiState: StateFlow<BoardState> = mutableBoardUiState

    private val pageNavigationStateEnabled = MutableStateFlow(false)
    val isPageNavigationEnabled: StateFlow<Boolean> = pageNavigationStateEnabled

    /**
     * Stays -1 until a non-host state reports a page, because setParticipantCurrentPageNumber
     * ignores calls while the state is HOST.
     */
    private val mutableParticipantActivePageNumber = MutableStateFlow(-1)
    val participantActivePageNumber: StateFlow<Int> = mutableParticipantActivePageNumber
    var recordingControllerScreen: RecordingControllerScreen? = null

    /**
     * These shared flows have no replay or buffer, so a value emitted while nothing is collecting
     * is dropped.
     */
    val closePagePickerEvent = MutableSharedFlow<Unit>()
    val collaborationMenuEvent = MutableSharedFlow<Unit>()
    /**
     * Being a StateFlow, it keeps the latest requested state, and setting the same value twice
     * does not notify collectors again.
     */
    val openCloseAssessmentPickerEvent = MutableStateFlow<Boolean>(false)
    /**
     * Carries the id of the drawing to export.
     */
    val openPdfExportEvent = MutableSharedFlow<Long>()
    val assessmentButtonVisibility = MutableStateFlow<Boolean>(true)

    private val mutablePaperUiState = MutableStateFlow<UiState?>(null)
    val paperUiState = mutablePaperUiState.asStateFlow()
    var trialSuggestionData = TrialSuggestion()

    /**
     * Starts at 1f, and setDefaultThickness skips this initial value and waits for the first real
     * ratio.
     */
    private val mutableRatio = MutableStateFlow(1f)
    val ratio = mutableRatio.asStateFlow()

    val showAssessmentBadge = MutableStateFlow<Boolean>(false)

    /**
     * Set in onActivityCreated, and reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var board: DrawingEntity

    lateinit var participantsLiveData: LiveData<List<ParticipantEntity>>

    lateinit var invitedParticipantsLiveData: LiveData<List<ContactEntity>>

    lateinit var invitedEmailsLiveData: LiveData<List<String>>

    /**
     * All three thumbnail bitmaps are created, reconfigured and recycled together by
     * initThumbnailBitmaps and recycle.
     */
    var thumbnailForegroundBitmap: Bitmap? = null
    var thumbnailBackgroundBitmap: Bitmap? = null
    var thumbnailForegroundCacheBitmap: Bitmap? = null

    var foregroundBitmap: Bitmap? = null

    var backgroundBitmap: Bitmap? = null

    var foregroundCacheBitmap: Bitmap? = null

    /**
     * Filled from the settings' current account id by reloadAccountPreferences, and stays null
     * until then.
     */
    var userId: String? = null
        private set

    /**
     * True while no page bitmaps are allocated: initPageBitmaps sets it to false and recycle sets
     * it back to true.
     */
    var pageBitmapsRecycled = true
        private set

    var thumbnailBitmapsRecycled = true
        private set

    /**
     * Reads the trial suggestion variant payload and decodes it as a nullable TrialSuggestionDto.
     * If there is no payload or the decode yields null, the chain stops and both the old data and
     * the flag stay unchanged. Otherwise the data is replaced, the given plans are attached and
     * the visibility flag is recomputed.
     */
    fun setPlansToTrialSuggestion(plans: List<Plan>) {
        val variant = UnleashClient.unleashClient.getVariant("android-trial-suggestion")
        variant.payload?.valueAsString?.decodeToObject(
            TrialSuggestionDto.serializer().nullable,
            defaultJsonConfiguration
        )?.toTrialSuggestion()?.let {
            trialSuggestionData = it
            trialSuggestionData.plans = plans
            updateConditionToShowTrialSuggestion()
        }
    }

    /**
     * Compares the board owner with userId, so it needs both onActivityCreated and
     * reloadAccountPreferences to have run.
     */
    fun isOwner() = board.ownerId == userId

    /**
     * The setter updates the LiveData first and then maps the tool to an analytics name. The first
     * five cases match by equality with those objects, and the rest match by type. A tool with no
     * mapping returns before logging, but it has already been published.
     */
    var activeTool: Tool?
        get() = activeToolLive.value
        set(value) {
            activeToolLive.value = value
            val toolName = when (value) {
                SelectTool -> "selectionTool"
                PointerTool -> "pointer"
                MarkerTool -> "pen"
                HighlighterTool -> "marker"
                EraseTool -> "eraser"
                is LineTool -> "line"
                is ArrowTool -> "arrow"
                is CircleTool -> "circle"
                is OvalTool -> "oval"
                is PathDataTool -> "customShape"
                is RectangleTool -> "rectangle"
                is TriangleTool -> "triangle"
                is TextTool -> "text"
                is ImageTool -> "image"
                else -> null
            } ?: return
            MixpanelBoardTrack.logToolSelected(toolName)
        }

    /**
     * Each set is recycled only when its flag says it is live, so repeated calls do nothing. The
     * fields are nulled so that the next initPageBitmaps or initThumbnailBitmaps call allocates
     * fresh bitmaps instead of returning early on a recycled one.
     */
    fun recycle() {
        if (!pageBitmapsRecycled) {
            foregroundBitmap?.recycle()
            foregroundBitmap = null

            backgroundBitmap?.recycle()
            backgroundBitmap = null

            foregroundCacheBitmap?.recycle()
            foregroundCacheBitmap = null

            pageBitmapsRecycled = true
        }
        if (!thumbnailBitmapsRecycled) {
            thumbnailForegroundBitmap?.recycle()
            thumbnailForegroundBitmap = null

            thumbnailBackgroundBitmap?.recycle()
            thumbnailBackgroundBitmap = null

            thumbnailForegroundCacheBitmap?.recycle()
            thumbnailForegroundCacheBitmap = null

            thumbnailBitmapsRecycled = true
        }
    }

    fun reloadAccountPreferences() {
        this.userId = SettingsPreferencesFactory.settings.currentAccountId
    }

    /**
     * Copying a CopyableTool keeps later edits to the active tool from changing resetTool itself.
     * Writing the LiveData directly means no tool-selected analytics event is logged.
     */
    fun resetActiveTool() {
        val tool = resetTool

        if (tool is CopyableTool<*>)
            activeToolLive.value = tool.copy()
        else
            activeToolLive.value = tool
    }

    /**
     * Publishes the CLOSED, SHARED or NOT_SHARED value from getSharedStatus, so it needs board to
     * be set.
     */
    fun updateStatusForAnalytic() {
        BoardProperties.sharedStatus = getSharedStatus().value
    }

    /**
     * All five conditions must hold, and with no current account the flag is left as it was.
     * toDays truncates, so an account created 47 hours ago counts as 1 day and qualifies, while
     * one created 48 hours ago counts as 2 and does not.
     */
    fun updateConditionToShowTrialSuggestion() {
        val account = AccountPreferencesFactory.accountsPreferences.getCurrentAccount() ?: return
        val requred1 = trialSuggestionData.show == true
        val requred2 =
            TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - account.createdAt) < 2
        val requred3 = account.isSubscriptionFree
        val requred4 = account.isPassedProductTour
        val requred5 = trialSuggestionData.isFilled()
        mutableTrialSuggestion.value =
                requred1 && requred2 && requred3 && requred5 && requred4
    }

    /**
     * For example, [ADD_PEOPLE, INVITE, CALL, FINISH] becomes [INVITE, CALL, FINISH] and INVITE is
     * emitted. Removing the last step empties the list, and currentStep keeps its last value.
     */
    fun makeCurrentStepPassed() {
        if (stepList.isNotEmpty()) {
            stepList.removeAt(0)
            stepList.firstOrNull()?.let { mutableSteps.value = it }
        }
    }

    fun updatePageNavigationState(enable: Boolean) {
        pageNavigationStateEnabled.value = enable
    }

    fun setBoardUiState(state: BoardState) {
        mutableBoardUiState.value = state
    }

    /**
     * The host's own page is not tracked here, and the value stays as it was while the state is
     * HOST.
     */
    fun setParticipantCurrentPageNumber(pageNumber: Int) {
        val currentUiState = boardUiState.value

        if (currentUiState == BoardState.HOST) return

        mutableParticipantActivePageNumber.value = pageNumber
    }

    /**
     * Only counts while the board is SHARED. The current account is filtered out, the others are
     * counted when their status differs from the OFFLINE ordinal, and one is added for the user.
     * For example, the user plus one online and one offline participant gives 2.
     */
    fun setOnlineParticipantsCount(participants: List<ParticipantEntity>) {
        if (getSharedStatus() != BoardSharedStates.SHARED)
            return

        val accountId = AccountPreferencesFactory.accountsPreferences.getCurrentAccount()?.accountId
        val otherParticipants = participants.filter { it.id != accountId }
        // Online others plus the current user
        val onlineParticipantsCount =
            otherParticipants.count { it.status != ParticipantStatus.OFFLINE.ordinal } + 1

        BoardProperties.participantsCount = onlineParticipantsCount
    }

    /**
     * setDefaultThickness runs in viewModelScope and suspends until setRatio delivers a new value.
     * MarkerTool is set through the LiveData, so no tool-selected event is logged at startup.
     */
    init {
        viewModelScope.launch {
            setDefaultThickness()
        }
        BoardProperties.clear()
        activeToolLive.value = MarkerTool
    }

    /**
     * With replay of 1, tryEmit in updateDrawingToolCoordinateEvent has a slot to fill without
     * suspending, and a new collector receives the latest update.
     */
    private val drawingToolBarCoordinateUpdate = MutableSharedFlow<Unit>(replay = 1)
    /**
     * Conflating and then debouncing by 500 ms turns a burst of coordinate updates into one
     * emission, sent 500 ms after the last one, on the Default dispatcher.
     */
    val lastDrawingToolBarCoordinateUpdate: Flow<Unit> = flow {
        emitAll(drawingToolBarCoordinateUpdate.conflate().debounce(500L))
    }
        .flowOn(Dispatchers.Default)
        .onEach { }

    /**
     * The order matters: board must be set first because the later steps read it, and userId must
     * be loaded before the analytic properties call isOwner.
     */
    fun onActivityCreated(board: DrawingEntity) {
        initBoardLiveData(board)
        reloadAccountPreferences()
        initBoardAnalyticProperties(board)
        correctPagesIfNeeded(board)
    }

    /**
     * A fallback LiveData is used when the manager returns null. The participants fallback holds
     * no value, while both invited fallbacks start with an empty list.
     */
    private fun initBoardLiveData(board: DrawingEntity) {
        this.board = board

        val participantManager = ParticipantManager(getApplication())
        this.participantsLiveData =
            participantManager.getDrawingParticipantsLiveData(board.id)
                ?: MutableLiveData<List<ParticipantEntity>>()

        this.invitedParticipantsLiveData = participantManager.getSessionInvitedParticipants(board.id)
            ?: MutableLiveData<List<ContactEntity>>(emptyList())

        this.invitedEmailsLiveData = participantManager.getSessionInvitedEmails(board.id)
            ?: MutableLiveData<List<String>>(emptyList())
    }

    /**
     * Returns early without a current account, which leaves the properties as cleared in init.
     * Group membership is true when any joined group of the account has the board's group id.
     */
    private fun initBoardAnalyticProperties(board: DrawingEntity) {
        val account = AccountPreferencesFactory.accountsPreferences.getCurrentAccount() ?: return
        updateStatusForAnalytic()
        val inGroup = GroupContactManager.getJoinedGroup(account.accountId)
            .any { it.id == board.groupId }

        BoardProperties.apply {
            sessionId = board.serverId
            isOwner = this@BoardViewModel.isOwner()
            isInGroup = inGroup
        }
    }

    /**
     * A finished board is CLOSED whether or not it is shared. Otherwise the shared flag chooses
     * between SHARED and NOT_SHARED.
     */
    private fun getSharedStatus() = when {
        board.isShared -> when {
            board.isFinished -> BoardSharedStates.CLOSED
            else -> BoardSharedStates.SHARED
        }
        else -> when {
            board.isFinished -> BoardSharedStates.CLOSED
            else -> BoardSharedStates.NOT_SHARED
        }
    }

    //*****BOARD RESOURCE MANAGEMENT******

    fun initPageBitmaps(availableWidth: Int, availableHeight: Int) {
        // A recycled foreground bitmap makes the method return without allocating, which is why
        // recycle nulls the fields. When the size matches, the bitmaps are kept. When the
        // dimensions are only swapped, as when 1080x1920 becomes 1920x1080, the pixel count is
        // equal and the three bitmaps are reconfigured in place. Any other size recycles them and
        // falls through to allocation.
        foregroundBitmap?.run {
            if (isRecycled) {
                //Recycled bitmaps are left as they are
                return
            } else {
                if (this.width == availableWidth && this.height == availableHeight) {
                    return
                } else if (this.width == availableHeight && this.height == availableWidth) {
                    val bitmapConfig = Bitmap.Config.ARGB_8888
                    this.reconfigure(availableWidth, availableHeight, bitmapConfig)
                    backgroundBitmap!!.reconfigure(availableWidth, availableHeight, Bitmap.Config.RGB_565)
                    foregroundCacheBitmap!!.reconfigure(availableWidth, availableHeight, bitmapConfig)
                    return
                } else {
                    this.recycle()
                    backgroundBitmap!!.recycle()
                    foregroundCacheBitmap!!.recycle()
                }
            }
        }

        val bitmapConfig = Bitmap.Config.ARGB_8888
        this.foregroundBitmap = Bitmap.createBitmap(availableWidth, availableHeight, bitmapConfig)
        // The background uses RGB_565, which has no alpha channel, while the foreground and its
        // cache keep ARGB_8888.
        this.backgroundBitmap = Bitmap.createBitmap(availableWidth, availableHeight, Bitmap.Config.RGB_565)
        this.foregroundCacheBitmap = Bitmap.createBitmap(availableWidth, availableHeight, bitmapConfig)
        this.pageBitmapsRecycled = false
    }

    fun initThumbnailBitmaps(pageWidth: Int, pageHeight: Int) {
        // Fits the thumbnail so that its longer side is 640 while keeping the page's aspect ratio.
        // A 1000x2000 page gives a ratio of 2.0 and a 320x640 thumbnail, and a 2000x1000 page
        // gives 0.5 and 640x320.
        val ratio = pageHeight.toFloat() / pageWidth
        val thumbnailMaxSize = 640
        val width: Int
        val height: Int

        if (ratio > 1f) {
            width = (thumbnailMaxSize / ratio).toInt()
            height = thumbnailMaxSize
        } else {
            width = thumbnailMaxSize
            height = (ratio * thumbnailMaxSize).toInt()
        }

        // Same reuse rules as initPageBitmaps: a recycled bitmap means return, an equal size is
        // kept, swapped dimensions are reconfigured in place, and any other size is recycled and
        // then reallocated below.
        thumbnailForegroundBitmap?.run {
            if (isRecycled) {
                //Recycled bitmaps are left as they are
                return
            } else {
                if (this.width == width && this.height == height) {
                    return
                } else if (this.width == height && this.height == width) {
                    val bitmapConfig = Bitmap.Config.ARGB_8888
                    this.reconfigure(width, height, bitmapConfig)
                    thumbnailBackgroundBitmap!!.reconfigure(width, height, Bitmap.Config.RGB_565)
                    thumbnailForegroundCacheBitmap!!.reconfigure(width, height, bitmapConfig)
                    return
                } else {
                    this.recycle()
                    thumbnailBackgroundBitmap!!.recycle()
                    thumbnailForegroundCacheBitmap?.recycle()
                }
            }
        }

        val bitmapConfig = Bitmap.Config.ARGB_8888
        this.thumbnailForegroundBitmap = Bitmap.createBitmap(width, height, bitmapConfig)
        this.thumbnailBackgroundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        this.thumbnailForegroundCacheBitmap = Bitmap.createBitmap(width, height, bitmapConfig)
        this.thumbnailBitmapsRecycled = false
    }

    /**
     * Guarantees the board has at least one page by adding one when PageManager reports none.
     */
    private fun correctPagesIfNeeded(board: DrawingEntity) {
        val pages = PageManager.getPages(board.id)

        if (pages.isEmpty()) {
            val pageManager = PageManager(getApplication())
            pageManager.addPage(board.id)
        }
    }

    /**
     * Logs the board id, the sign-in state and every stored drawing id, then reports a "Board not
     * found" exception with that context.
     */
    fun sendNullDrawingLogs(boardId: Long) {
        LogUtils.log(this, "Board id = $boardId")

        val isUserLoggedIn = SettingsPreferencesFactory.settings.currentAccountId != null
        LogUtils.log(this, "Is signed in = $isUserLoggedIn")

        val boardIds = DrawingManager.getAllDrawings().map { it.id }
        LogUtils.log(this, "All Boards' ids: $boardIds")

        LogUtils.logException(IllegalArgumentException("Board not found"))
    }

    /**
     * Accounts that can export get the export event right away. Otherwise an account data sync is
     * requested, with caller data naming BoardFragment and the drawing id. Without a current
     * account nothing happens.
     */
    fun exportPdf() {
        val account = AccountPreferencesFactory.accountsPreferences.getCurrentAccount() ?: return
        val drawingId = board.id
        if (account.canExportPDF) {
            emitExportPdfEvent(drawingId)
        } else {
            val callerData = AccountTaskExecutor.CallerData(
                BoardFragment::class,
                6,
                drawingId
            )

            AccountTaskExecutor.getInstance(getApplication()).syncAccountData(callerData)
        }
    }

    /**
     * Returns the launched Job so that callers can wait for or cancel the emission.
     */
    fun emitExportPdfEvent(drawingId: Long): Job {
        return viewModelScope.launch {
            openPdfExportEvent.emit(drawingId)
        }
    }

    fun closePagePicker() {
        viewModelScope.launch {
            closePagePickerEvent.emit(Unit)
        }
    }

    fun collaborationMenuClicked() {
        viewModelScope.launch {
            collaborationMenuEvent.emit(Unit)
        }
    }

    fun assessmentPickerStateVisibilityEvent(doExpand: Boolean) {
        openCloseAssessmentPickerEvent.value = doExpand
    }

    fun setRatio(calculatedRatio: Float) {
        mutableRatio.value = calculatedRatio
    }

    fun updatePaperUiState(uiState: UiState) {
        LogUtils.log(this, "updatePaperUiState $uiState")
        mutablePaperUiState.value = uiState
    }

    /**
     * The owner loads the assessment itself, while any other user loads the paper to resolve for
     * the same id.
     */
    suspend fun getAssessmentToOpen(id: String): UiResponse<AssessmentPaperModel> {
        return if (isOwner()) {
            AssessmentRepository(getApplication())
                .getAssessment(id)
        } else {
            AssessmentRepository(getApplication())
                .getPaperToResolve(id)
        }
    }

    /**
     * Non-suspending, so it can be called from non-coroutine code, and the result of tryEmit is
     * ignored.
     */
    fun updateDrawingToolCoordinateEvent() {
        drawingToolBarCoordinateUpdate.tryEmit(Unit)
    }

    /**
     * Runs on the IO dispatcher. The badge is shown when the templates list is empty or when the
     * request does not succeed, and hidden only when templates exist.
     */
    fun getAssessmentTemplates() {
        viewModelScope.launch(Dispatchers.IO) {
            val repository = AssessmentRepository(getApplication())
            repository.getAssessmentTemplates().also {
                when (it) {
                    is UiResponse.Success -> {
                        showAssessmentBadge.value = it.data.isEmpty()
                    }
                    else -> {
                        showAssessmentBadge.value = true
                    }
                }
            }
        }
    }

    /**
     * drop(1) skips the initial 1f, and first() suspends until the next distinct ratio. Because a
     * StateFlow ignores a value equal to the current one, setRatio(1f) does not resume it. Each
     * width is the ratio times the first entry of its size table, rounded, so a ratio of 1.5 and
     * an entry of 4 give 6. Text size uses the second entry of TEXT_SIZES.
     */
    private suspend fun setDefaultThickness() {
        val ratio: Float = mutableRatio.drop(1).first()
        SettingsPreferencesFactory.settings.apply {
            markerStrokeWidth =
                (ratio * FreeLineOptionsScreen.PENCIL_SIZE_DATA[0].first).roundToInt()
            highlighterStrokeWidth =
                (ratio * FreeLineOptionsScreen.HIGHLIGHTER_SIZE_DATA[0].first).roundToInt()
            eraserStrokeWidth =
                (ratio * EraseOptionsScreen.ERASE_SIZES_DATA[0].first).roundToInt()
            shapeStrokeWidth =
                (ratio * ShapeThicknessToolbar.SHAPE_SIZES_DATA[0].first).roundToInt()
            textSize =
                (ratio * TextToolBar.TEXT_SIZES[1]).roundToInt()
        }
    }

}
