/*
 * Runs live board session work for the UI by launching SessionManager suspend calls in this
 * executor's coroutine scope. Calls that report progress wrap the work in a Task, post it at start
 * and at end, and observers registered through addObserver tell tasks apart by task code and board
 * id. Events that SessionManager raises by itself come in through the listener set in init and are
 * turned into Tasks posted the same way. Most task-starting calls first search tasks for a
 * matching running task and return without launching if one is found. getInstance keeps one shared
 * executor until clearInstance cancels its scope and drops it.
 */
package com.zalrorex.liveboard.domain

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.zalrorex.liveboard.actions.Action
import com.zalrorex.liveboard.actions.DrawingAction
import com.zalrorex.liveboard.actions.DrawingActionPointDot
import com.zalrorex.liveboard.actions.DrawingActionUrlImage
import com.zalrorex.liveboard.domain.data.BoardOptions
import com.zalrorex.liveboard.domain.data.CreateBoardOptions
import com.zalrorex.liveboard.domain.data.CreatePageOptions
import com.zalrorex.liveboard.domain.manager.SessionManager
import com.zalrorex.liveboard.domain.manager.UiResponse
import com.zalrorex.liveboard.persistence.models.analytic.BoardOpenType
import com.zalrorex.liveboard.util.LogUtils
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * The constructor is private, so instances come only from getInstance.
 */
class SessionTaskExecutor private constructor(application: Application) : TaskExecutor<SessionTaskExecutor.Task>(application) {

    /**
     * Carries the board the task belongs to, so duplicate checks and observers can tell apart one
     * task code running for different boards. Create and join use 0L because no board id is known
     * before those calls return.
     */
    class Task(
        task: Int,
        val boardId: Long
    ) : TaskExecutor.Task(task, 1)

    /**
     * Future of the pending throttled temporary-action update. Null or done means no update is
     * queued.
     */
    private var updateTemporaryActionHandler: ScheduledFuture<*>? = null
    val sessionManager: SessionManager = SessionManager(application)
    /**
     * A single thread runs the delayed update Runnables in turn; each one only hands its work to
     * the coroutine scope.
     */
    private val scheduledExecutorService: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    init {
        // This is the one listener on sessionManager, so every SessionManager event reaches
        // observers only through these overrides.
        sessionManager.listener = object : SessionManager.Listener {
            override fun onBoardUploaded(boardId: Long) {
                Task(TASK_UPLOAD_BOARD, boardId).apply {
                    returnData = sessionManager.board
                    result = 1
                    post(this)
                }
            }

            override fun onConnectionStopped(cause: Int) {
                // The board comes from sessionManager.boardId at the moment the stop is reported,
                // and the cause code travels in data.
                Task(TASK_SESSION_STOPPED, sessionManager.boardId).apply {
                    data = cause
                    returnData = sessionManager.boardId
                    result = 1
                    post(this)
                }
            }

            override fun onActionsDownloadStarted(boardId: Long) {
                Task(TASK_DOWNLOAD_ACTIONS, boardId).apply {
                    // Only the start is posted here. The matching end is posted by
                    // onActionsDownloadFinished on the same Task object.
                    postStart(this)
                }

            }

            override fun onActionsDownloadFinished(boardId: Long, response: UiResponse<Any>) {
                // Reuses the running task made at download start instead of building a new one, so
                // start and end refer to one Task. break stops at the first match; if no task
                // matches, nothing is posted.
                for (task in tasks) {
                    if(task.task == TASK_DOWNLOAD_ACTIONS && task.boardId == boardId) {
                        postEnd(task, response)
                        break
                    }
                }
            }

            override fun onPagesDownloadFinished(boardId: Long, response: UiResponse<Any>) {
                // Unlike actions, pages get a fresh Task with no start post, so observers see only
                // the end carrying the response.
                Task(TASK_DOWNLOAD_PAGES, boardId).apply {
                    postEnd(this, response)
                }
            }

            override fun onActionsUploaded(boardId: Long) {
                Task(TASK_UPLOAD_INITIAL_ACTIONS, boardId).apply {
                    // result is set by hand because there is no UiResponse to derive it from.
                    result = 1
                    postEnd(this)
                }
            }

            override fun onPageThumbnailGenerated(boardId: Long, pageNumber: Int) {
                Task(TASK_SET_PAGE_THUMBNAIL, boardId).apply {
                    // pageNumber in returnData tells observers which page changed;
                    // savePageThumbnail posts the same task code with the same returnData shape.
                    returnData = pageNumber
                    result = 1
                    postEnd(this)
                }
            }
        }
    }

    fun clearInstance() = onClear()

    /**
     * instance is dropped first so the next getInstance builds a new executor. cancel() then stops
     * the scope itself, so launches made on this object afterwards do not run their bodies.
     */
    override fun onClear() {
        instance = null
        sessionManager.onClear()
        cancel()
        LogUtils.log("Instance cleared", SessionTaskExecutor::class.java)
    }

    fun addObserver(lifecycleOwner: LifecycleOwner, observer: Observer<Task>) {
        super.addObserver(lifecycleOwner, observer, 1)
    }

    fun createSession(options: CreateBoardOptions, type: BoardOpenType) {
        // Only one create runs at a time, whatever its options. A second call while one is in
        // tasks is dropped, not queued.
        var task = tasks.find {  it.task == TASK_CREATE_SESSION }
        if(task != null) {
            return
        }

        // The open type rides in returnData so observers get it back together with the result.
        task = Task(TASK_CREATE_SESSION, 0L).apply {
            returnData = type
        }
        launch {
            postStart(task)
            val state = sessionManager.createSession(options)
            postEnd(task, state)
        }
    }

    fun openSessionBySessionId(sessionId: String, boardOpenType: BoardOpenType) {
        // This shares TASK_JOIN_SESSION with openSessionByCode, so a join by id blocks a join by
        // code, and the reverse.
        var task = tasks.find {  it.task == TASK_JOIN_SESSION }
        if(task != null) {
            return
        }

        task = Task(TASK_JOIN_SESSION, 0L).apply {
            returnData = boardOpenType
        }
        launch {
            postStart(task)
            val state = sessionManager.openSessionBySessionId(sessionId)
            postEnd(task, state)
        }
    }

    fun openSessionByCode(sessionCode: String, boardOpenType: BoardOpenType) {
        var task = tasks.find {  it.task == TASK_JOIN_SESSION }
        if(task != null) {
            return
        }

        task = Task(TASK_JOIN_SESSION, 0L).apply {
            returnData = boardOpenType
        }
        launch {
            postStart(task)
            val state = sessionManager.openSessionByCode(sessionCode)
            postEnd(task, state)
        }
    }

    fun openSession(boardId: Long, type: BoardOpenType) {
        // The duplicate check is per board: a second open of board 5 is dropped, but boards 5 and
        // 6 may open at the same time.
        var task = tasks.find {  it.task == TASK_OPEN_SESSION && it.boardId == boardId }
        if(task != null) {
            // already running no need to proceed
            return
        }

        task = Task(TASK_OPEN_SESSION, boardId).apply {
            returnData = type
        }
        launch {
            postStart(task)
            val state = sessionManager.openSession(boardId)
            postEnd(task, state)
        }
    }

    fun shareSession(boardId: Long, options: BoardOptions) {
        // The check ignores boardId, so a share running for any board blocks sharing another.
        var task = tasks.find {  it.task == TASK_SHARE_SESSION }
        if(task != null) {
            return
        }

        task = Task(TASK_SHARE_SESSION, boardId)
        launch {
            postStart(task)
            val state = sessionManager.shareSession(boardId, options)
            postEnd(task, state)
        }
    }

    /**
     * The defaults of -1 and null mean no caller token. Both are copied onto the task so they come
     * back to the observer with the result.
     */
    fun stopSession(requestCode: Int = -1, returnData: Any? = null) {
        // The check is keyed on the board connected now; the same board id is used for the new
        // task below.
        var task = tasks.find { it.task == TASK_STOP_SESSION && it.boardId == sessionManager.boardId }
        if(task != null) {
            // already running no need to proceed
            return
        }

        task = Task(TASK_STOP_SESSION, sessionManager.boardId).apply {
            this.requestCode = requestCode
            this.returnData = returnData
        }
        launch {
            postStart(task)
            val state = sessionManager.stopSession()
            postEnd(task, state)
        }
    }

    fun disconnectBoard() {
        // This cancels every job launched in this scope, including running tasks: those run by
        // startTask are posted as cancelled, the others' postEnd is never posted. The scope itself
        // stays active, so later calls still launch, unlike after onClear.
        coroutineContext.cancelChildren()
        sessionManager.disconnectBoard()
    }

    fun isOwner(): Boolean = sessionManager.isOwner()

    fun isSessionConnected(): Boolean = sessionManager.isLiveSessionConnected()

    fun getSessionBoardId(): Long = sessionManager.boardId

    /**
     * Fire-and-forget: no Task is posted, so observers get no result.
     */
    fun addTemporaryAction(action: DrawingAction) {
        launch {
            sessionManager.addTemporaryAction(action)
        }
    }

    /**
     * Throttles updates: a call at 0 ms schedules the send for 200 ms, and calls at 50 and 150 ms
     * are ignored because that future is not done. The action from 0 ms is the one sent, and a
     * call at 210 ms schedules a new send.
     */
    fun updateTemporaryActionWithDelay(action: DrawingAction) {
        // should update the temporary action only once in POINTER_SEND_DELAY ms
        if(updateTemporaryActionHandler == null || updateTemporaryActionHandler?.isDone == true) {
            updateTemporaryActionHandler = scheduledExecutorService.schedule(
                Runnable {
                    launch {
                        sessionManager.updateTemporaryAction(action)
                    }
                },
                POINTER_SEND_DELAY,
                TimeUnit.MILLISECONDS
            )
        }
    }

    fun removeTemporaryAction(action: DrawingAction) {
        // A pending update is cancelled only for point dots. For other actions an already
        // scheduled update can still run after this removal is launched.
        updateTemporaryActionHandler?.let {
            if(action is DrawingActionPointDot) {
                it.cancel(true)
            }
        }
        launch {
            sessionManager.removeTemporaryAction(action)
        }
    }

    /**
     * There is no duplicate check here, and startTask runs the work. pageNumbers go back in
     * returnData so observers know which pages were uploaded.
     */
    fun uploadActionsAndPages(pageNumbers: List<Int>) {
        Task(TASK_UPLOAD_ACTIONS_AND_PAGES, sessionManager.boardId).apply {
            returnData = pageNumbers
            startTask(this) {
                sessionManager.uploadNewPagesAndActions(pageNumbers)
            }
        }
    }

    fun saveAndSendAction(action: Action) {
        // This uses a separate scope, so disconnectBoard and onClear do not cancel it. With
        // Main.immediate, a caller already on the main thread runs the call inline until its first
        // suspension.
        CoroutineScope(Dispatchers.Main.immediate).launch {
            sessionManager.saveAction(action)
        }
    }

    fun saveAndSendImageAction(imageAction: DrawingActionUrlImage, imageUri: Uri) {
        CoroutineScope(Dispatchers.Main.immediate).launch {
            sessionManager.saveImageAction(imageAction, imageUri)
        }
    }

    fun addActivePageAction(boardId: Long, pageNumber: Int) {
        // Runs synchronously on the caller's thread, with no coroutine.
        sessionManager.addActivePageAction(boardId, pageNumber)
    }

    fun addPageAndReorder(options: CreatePageOptions) {
        launch {
            sessionManager.addPageAndReorder(options)
        }
    }

    fun changePageOrders(boardId: Long, orders: List<Int>) {
        launch {
            sessionManager.changePageOrders(boardId, orders)
        }
    }

    fun updatePageBackgroundType(
        boardId: Long,
        pageNumber: Int,
        backgroundType: String,
        backgroundColor: String
    ) {
        launch {
            sessionManager.updatePageBackgroundType(
                boardId,
                pageNumber,
                backgroundType,
                backgroundColor
            )
        }
    }

    fun copyPage(boardId: Long, pageNumber: Int) {
        // if the same request already running skip execution
        var task = tasks.find {  it.task == TASK_COPY_PAGE && it.boardId == boardId }
        if(task != null) {
            return
        }

        task = Task(TASK_COPY_PAGE, boardId)
        launch {
            postStart(task)
            val state = sessionManager.copyPage(boardId, pageNumber)
            postEnd(task, state)
        }
    }

    fun deletePageAndReorder(boardId: Long, pageNumber: Int) {
        launch {
            sessionManager.deletePageAndReorder(boardId, pageNumber)
        }
    }

    fun setDrawingEnabled(enabled: Boolean) {
        launch {
            sessionManager.setDrawingEnabled(enabled)
        }
    }
    fun setNavigationEnabled(enabled: Boolean) {
        // There is no duplicate check, so each call posts its own start and end.
        val task = Task(TASK_CHANGE_PAGE_NAVIGATION_STATE, sessionManager.boardId)
        launch {
            postStart(task)
            val state = sessionManager.setPageNavigationEnable(enabled)
            postEnd(task, state)
        }
    }

    fun enableParticipantDrawing(participantId: String, enable: Boolean) {
        launch {
            sessionManager.enableParticipantDrawing(participantId, enable)
        }
    }

    fun setCurrentUserOnline() {
        launch {
            sessionManager.setCurrentUserOnline()
        }
    }

    fun setCurrentUserOffline() {
        launch {
            sessionManager.setCurrentUserOffline()
        }
    }

    fun setCurrentUserAway() {
        launch {
            sessionManager.setCurrentUserAway()
        }
    }

    fun sendMessage(message: String) {
        launch {
            sessionManager.sendMessage(message)
        }
    }

    fun setChatState(boardId: Long, enabled: Boolean) {
        // if the same request already running skip execution
        var task = tasks.find {  it.task == TASK_CHANGE_CHAT_STATE && it.boardId == boardId }
        if(task != null) {
            return
        }

        task = Task(TASK_CHANGE_CHAT_STATE, sessionManager.boardId)
        launch {
            postStart(task)
            val state = sessionManager.setChatState(enabled)
            postEnd(task, state)
        }
    }

    fun createSessionPublicLink() {
        // There is no duplicate check here either; repeated calls each run and post separately.
        val task = Task(TASK_CREATE_SESSION_PUBLIC_LINK, sessionManager.boardId)
        launch {
            postStart(task)
            val state = sessionManager.createPublicLink()
            postEnd(task, state)
        }
    }

    fun savePageThumbnail(boardId: Long, pageNumber: Int, pageOrder: Int, image: Bitmap, modifiedDate: Long?) {
        // pageNumber goes in returnData so this task matches what onPageThumbnailGenerated posts
        // under the same code.
        val task = Task(TASK_SET_PAGE_THUMBNAIL, boardId).apply {
            returnData = pageNumber
        }
        launch {
            postStart(task)
            val state = sessionManager.setPageThumbnail(boardId, pageNumber, pageOrder, image, modifiedDate)
            postEnd(task, state)
        }
    }

    companion object {
        /**
         * Observers and duplicate checks compare these by value, so each must stay distinct. The
         * numbers are not in declaration order, and 8, 9, 12 and 13 are unused.
         */
        const val TASK_OPEN_SESSION = 1
        const val TASK_CREATE_SESSION = 2
        const val TASK_STOP_SESSION = 3
        const val TASK_SHARE_SESSION = 4
        const val TASK_JOIN_SESSION = 5
        const val TASK_UPLOAD_ACTIONS_AND_PAGES = 6
        const val TASK_CREATE_SESSION_PUBLIC_LINK = 7
        const val TASK_COPY_PAGE = 14
        const val TASK_DOWNLOAD_ACTIONS = 15
        const val TASK_DOWNLOAD_PAGES = 16
        const val TASK_UPLOAD_BOARD = 17
        const val TASK_CHANGE_CHAT_STATE = 10
        const val TASK_SESSION_STOPPED = 11
        const val TASK_SET_PAGE_THUMBNAIL = 18
        const val TASK_UPLOAD_INITIAL_ACTIONS = 19
        const val TASK_CHANGE_PAGE_NAVIGATION_STATE = 20

        /**
         * In milliseconds; used as the throttle window in updateTemporaryActionWithDelay.
         */
        private const val POINTER_SEND_DELAY = 200L

        private var instance: SessionTaskExecutor? = null

        /**
         * The application argument is used only when no instance exists. Later calls return the
         * kept instance whatever they pass in.
         */
        fun getInstance(application: Application): SessionTaskExecutor {
            var temp = instance
            if(temp == null) {
                temp = SessionTaskExecutor(application)
                instance = temp
                LogUtils.log("Instantiated", SessionTaskExecutor::class.java)
            }
            return temp
        }
    }
}
