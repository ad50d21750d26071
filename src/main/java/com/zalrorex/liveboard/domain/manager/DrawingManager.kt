/*
 * Keeps the local board table (Room, through drawingDao) in step with server-side sessions from
 * SessionClient. Static companion helpers read or write boards through Database.currentOpenDb,
 * while instance methods use db and add network work on top. New boards are inserted locally
 * first, then uploaded by createSession, which writes the server's session data over the local
 * row. Server data comes back in through applySessionDto, which is used by the sync, share and
 * re-share paths and matches rows by serverId. The retry methods repeat one call with a fixed wait
 * and report their progress through a SyncJob. Lighter suspend wrappers move the matching Body
 * function or Action object onto Dispatchers.IO.
 */
package com.zalrorex.liveboard.domain.manager

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.util.DisplayMetrics
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import com.zalrorex.liveboard.domain.AccountUIConfigs
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.converters.toCreateSessionDto
import com.zalrorex.liveboard.domain.converters.toDrawingEntity
import com.zalrorex.liveboard.domain.converters.toSessionData
import com.zalrorex.liveboard.domain.converters.toShareBoardOptionsDto
import com.zalrorex.liveboard.domain.data.BoardOptions
import com.zalrorex.liveboard.domain.data.ParticipantsData
import com.zalrorex.liveboard.domain.data.SessionData
import com.zalrorex.liveboard.network.data.DisplayMetricsModel
import com.zalrorex.liveboard.network.data.SessionDto
import com.zalrorex.liveboard.network.data.SessionsDto
import com.zalrorex.liveboard.network.data.toDisplayMetrics
import com.zalrorex.liveboard.network.data.toDisplayMetricsModel
import com.zalrorex.liveboard.network.firebase.FirebaseClient
import com.zalrorex.liveboard.network.rest.CallError
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.network.rest.client.SessionClient
import com.zalrorex.liveboard.network.rest.client.StorageClient
import com.zalrorex.liveboard.persistence.models.CollectionSortType
import com.zalrorex.liveboard.persistence.models.DrawingMeta
import com.zalrorex.liveboard.persistence.models.LiveSessionMeta
import com.zalrorex.liveboard.persistence.room.Database
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.decodeToObject
import com.zalrorex.liveboard.util.encodeToJson
import com.zalrorex.liveboard.util.getBottomNavBarHeight
import com.zalrorex.liveboard.util.getDefaultJsonConfiguration
import com.zalrorex.liveboard.util.getDisplayMetrics
import com.zalrorex.liveboard.util.hasNetworkConnection
import com.zalrorex.liveboard.util.mutate
import com.zalrorex.liveboard.util.waitForNetworkConnection
import com.zalrorex.liveboard.R
import java.io.File
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * Companion helpers go through Database.currentOpenDb and return null, 0 or an empty list
 * when no database is open. Instance methods use db instead.
 */
class DrawingManager(context: Context) : Manager(context) {

    companion object {
        /**
         * Exponent of the wait between sync attempts: 2^3 seconds.
         */
        private const val initialSyncRetryRate = 3.0

        /**
         * Instance methods such as deleteBoard and createSession also call this helper, so their
         * lookups depend on Database.currentOpenDb rather than on db.
         */
        fun getBoard(id: Long): DrawingEntity? {
            return Database.currentOpenDb?.drawingDao()?.getById(id)
        }

        fun updateDrawing(drawingEntity: DrawingEntity) {
            Database.currentOpenDb?.drawingDao()?.update(drawingEntity)
        }

        fun updateDrawingLastModified(id: Long, lastModified: Long) {
            Database.currentOpenDb?.drawingDao()?.updateLastModified(id, lastModified)
        }

        /**
         * Returns 0 both when nothing matches and when no database is open, so callers cannot tell
         * these cases apart.
         */
        fun getBoardsCount(ownerId: String): Long {
            return Database.currentOpenDb?.drawingDao()?.getBoardsCount(ownerId) ?: 0
        }

        fun getGroupDrawingCount(groupId: String): Long {
            return Database.currentOpenDb?.drawingDao()?.getGroupDrawingsCount(groupId) ?: 0
        }

        fun moveGroupBoardsToDefault(groupId: String) {
            Database.currentOpenDb?.drawingDao()?.moveGroupBoardsToDefault(groupId)
        }

        fun getAllDrawings(): List<DrawingEntity> {
            return Database.currentOpenDb?.drawingDao()?.getAll() ?: mutableListOf()
        }

        /**
         * Chooses one of eight DAO queries. A null groupId selects the overloads over all boards,
         * and any other value selects the per-group overloads. sortType selects the ordering. A
         * null searchParam is turned into an empty string and passed as the filter unchanged.
         */
        fun getDrawingsSorted(
            groupId: String?,
            searchParam: String?,
            sortType: CollectionSortType
        ): List<DrawingMeta> {
            val filterValue = searchParam ?: ""

            // Both when blocks are expressions that must return a value, so they have to cover
            // every CollectionSortType. Adding a sort type will not compile until both branches
            // handle it.
            return Database.currentOpenDb?.drawingDao()?.let {
                if (groupId == null) {
                    when (sortType) {
                        CollectionSortType.CREATED_DATE -> it.getDrawingsSortedByCreatedDate(filterValue)
                        CollectionSortType.UPDATED_DATE -> it.getDrawingsSortedByUpdatedDate(
                            filterValue
                        )

                        CollectionSortType.ALPHABETICAL_ASC -> it.getDrawingsSortedByAlphabeticalAsc(
                            filterValue
                        )

                        CollectionSortType.ALPHABETICAL_DESC -> it.getDrawingsSortedByAlphabeticalDesc(
                            filterValue
                        )
                    }
                } else {
                    when (sortType) {
                        CollectionSortType.CREATED_DATE -> it.getDrawingsSortedByCreatedDate(
                            groupId,
                            filterValue
                        )

                        CollectionSortType.UPDATED_DATE -> it.getDrawingsSortedByUpdatedDate(
                            groupId,
                            filterValue
                        )

                        CollectionSortType.ALPHABETICAL_ASC -> it.getDrawingsSortedByAlphabeticalAsc(
                            groupId,
                            filterValue
                        )

                        CollectionSortType.ALPHABETICAL_DESC -> it.getDrawingsSortedByAlphabeticalDESC(
                            groupId,
                            filterValue
                        )
                    }
                }
            } ?: mutableListOf()
        }

        /**
         * Returns null, not an empty flow, when no database is open, so collectors must handle the
         * null case.
         */
        fun getLiveSessionsFlow(
            startDate: Long,
            accountId: String?
        ): Flow<List<LiveSessionMeta>>? {
            return Database.currentOpenDb?.drawingDao()?.getLiveSessionsFlow(startDate, accountId)
        }

        fun markSessionRemoved(boardId: Long) {
            Database.currentOpenDb?.drawingDao()?.markSessionRemoved(boardId)
        }

        fun getRecentBoardsFlow(): Flow<List<DrawingMeta>>? {
            return Database.currentOpenDb?.drawingDao()?.getOutOfGroupRecentBoardsFLow()
        }

        fun getCountOutOfGroupRecentBoardsFLow(): Flow<Int>? {
            return Database.currentOpenDb?.drawingDao()?.getCountOutOfGroupRecentBoardsFLow()
        }

        /**
         * Requires an open database: the non-null assertion throws when Database.currentOpenDb is
         * null. A null result can only come from the DAO call.
         */
        fun getGroupBoardsCount(groupId: String?): LiveData<Int?>? {
            return Database.currentOpenDb?.drawingDao()!!.getGroupBoardsCount(groupId)
                ?.asLiveData()
        }
    }

    /**
     * The same instance is passed to ActionManager below, so this manager and actionManager make
     * their session calls through one client.
     */
    val sessionClient = SessionClient()
    private val storageProvider = StorageClient()
    val actionManager = ActionManager(context, sessionClient)
    private val participantManager = ParticipantManager(context)
    /**
     * initBoard reads currentAccountId from here to set the owner of each new board.
     */
    private val settings = SettingsPreferencesFactory.settings

    /**
     * Builds an entity that is not yet saved; no id is set here. createBoardWithPermissionCheck
     * assigns the id from the insert. The display metrics are stored as JSON so that copyDrawing
     * can decode them back into DisplayMetrics later. createdDate and lastModified come from two
     * separate clock reads.
     */
    private fun initBoard(
        name: String,
        groupId: String?,
        displayMetrics: DisplayMetrics
    ): DrawingEntity {
        val newBoard = DrawingEntity()

        newBoard.apply {
            this.name = name
            this.groupId = groupId
            this.isInitialized = false
            this.ownerId = settings.currentAccountId
            serializedDisplayMetrics = displayMetrics
                .toDisplayMetricsModel()
                .encodeToJson(DisplayMetricsModel.serializer(), getDefaultJsonConfiguration())
            createdDate = System.currentTimeMillis()
            lastModified = System.currentTimeMillis()
            isMarkedDeleted = false
            isShared = false
            isFinished = false
        }
        return newBoard
    }

    @SuppressLint("StaticFieldLeak")
    fun copyDrawing(drawing: DrawingEntity): UiResponse<DrawingEntity> {
        val displayMetrics =
            drawing.serializedDisplayMetrics!!.decodeToObject(
                DisplayMetricsModel.serializer(),
                getDefaultJsonConfiguration()
            )!!
                .toDisplayMetrics()
        val copiedResponse = createBoardWithPermissionCheck(
            context = context,
            name = drawing.name + " (copy)",
            groupId = drawing.groupId,
            displayMetrics = displayMetrics
        )

        if (copiedResponse is UiResponse.Success) {
            actionManager.copyDrawingActions(drawing.id, copiedResponse.data.id)
            PageManager(context).copyBoardPages(drawing.id, copiedResponse.data.id)
        }

        return copiedResponse
    }

    /**
     * Links server sessions to local rows. The sync, rename, copy and thumbnail paths all treat a
     * null result as "no local board".
     */
    fun getDrawingByServerId(serverId: String): DrawingEntity? {
        return db?.drawingDao()?.getByServerId(serverId)
    }

    fun updateDrawingsOwnerId(ownerId: String) {
        db?.drawingDao()?.updateDrawingsOwnerId(ownerId)
    }

    fun updateDrawingChatState(id: Long, chatEnabled: Boolean) {
        db?.drawingDao()?.updateDrawingChatState(id, chatEnabled)
    }

    /**
     * Retries createSession through recursion. Each failure uses up one attempt and waits 8000 ms
     * before the next call. With the default of 5 there are at most five createSession calls and
     * four waits. When attempts run out it returns a plain Failure without the message of the last
     * response.
     */
    suspend fun startUploadBoardAttempts(
        board: DrawingEntity,
        scope: CoroutineScope,
        jobState: SyncJob,
        attempts: Int = 5
    ): UiResponse<*> {
        if (attempts <= 0) {
            return UiResponse.Failure()
        }

        // Blocks only when offline. state is set to 1 only in that case, and then to 2 before
        // every attempt.
        if (!context.hasNetworkConnection()) {
            jobState.state = 1
            (context.applicationContext as Application).waitForNetworkConnection()
        }

        jobState.state = 2
        val response = createSession(board)
        if (response is UiResponse.Success) {
            return response
        }

        val remainingAttempts = attempts - 1
        if (remainingAttempts <= 0) {
            return UiResponse.Failure()
        }

        // The wait runs as a separate job in the caller's scope so that jobState can hold it.
        // setRetryDelayed receives the job and the failed response before join. If that job is
        // cancelled, join returns early and the next attempt starts right away.
        val delayJob = scope.launch {
            // The wait is the same for every attempt: 2.0^3 = 8.0, times 1000 = 8000 ms. It does
            // not grow as attempts are used up.
            val delayMillis =
                ((2.0).pow(
                    initialSyncRetryRate
                ) * 1000).toLong()

            delay(delayMillis)
        }

        jobState.setRetryDelayed(delayJob, response)
        delayJob.join()
        return startUploadBoardAttempts(
            board,
            scope,
            jobState,
            remainingAttempts
        )
    }

    /**
     * Runs syncBoards and syncDeletedBoards at the same time on IO and awaits both. If the boards
     * sync fails, its result is returned. Otherwise the deleted-boards result is returned, so a
     * failure there only shows when the boards sync succeeded.
     */
    suspend fun syncBoardsPreview(): UiResponse<Unit> {
        return withContext(Dispatchers.IO) {
            LogUtils.log("Trying to sync boards preview", DrawingManager::class)

            val syncBoardsCallback = async { syncBoards() }
            val syncDeletedCallback = async { syncDeletedBoards() }

            val syncedBoards = syncBoardsCallback.await()
            val syncedDeleted = syncDeletedCallback.await()

            return@withContext if (syncedBoards is UiResponse.Success) {
                syncedDeleted
            } else {
                syncedBoards
            }
        }
    }

    /**
     * Follows the same loop as startUploadBoardAttempts: at most attempts calls to
     * uploadBoardInitialData, 8000 ms apart, with the same jobState updates.
     */
    suspend fun startUploadInitialDataAttempts(
        boardId: Long,
        serverId: String,
        client: FirebaseClient,
        scope: CoroutineScope,
        jobState: SyncJob,
        attempts: Int = 5
    ): UiResponse<*> {
        if (attempts <= 0) {
            return UiResponse.Failure()
        }

        if (!context.hasNetworkConnection()) {
            jobState.state = 1
            (context.applicationContext as Application).waitForNetworkConnection()
        }

        jobState.state = 2
        val response = uploadBoardInitialData(
            boardId, serverId, client
        )

        if (response is UiResponse.Success) {
            return response
        }

        val remainingAttempts = attempts - 1

        if (remainingAttempts <= 0) {
            return UiResponse.Failure()
        }

        val delayJob = scope.launch {
            val delayMillis =
                ((2.0).pow(initialSyncRetryRate) * 1000).toLong()
            delay(delayMillis)
        }

        jobState.setRetryDelayed(delayJob, response)
        delayJob.join()
        return startUploadInitialDataAttempts(
            boardId, serverId, client, scope, jobState, remainingAttempts
        )
    }

    private suspend fun uploadBoardInitialData(
        boardId: Long,
        serverId: String,
        client: FirebaseClient
    ): UiResponse<*> {
        return withContext(Dispatchers.IO) {
            uploadBoardInitialDataBody(boardId, serverId, client)
        }
    }

    /**
     * Builds the action with this manager and invokes it at once on IO. Its result is returned
     * unchanged.
     */
    suspend fun inviteParticipantsToSession(
        boardId: Long,
        inviteData: ParticipantsData
    ): UiResponse<Unit> {
        return withContext(Dispatchers.IO) {
            InviteParticipantsAction(boardId, inviteData, this@DrawingManager)()
        }
    }

    suspend fun removeParticipantsFromSession(
        boardId: Long,
        removeData: ParticipantsData
    ): UiResponse<Unit> = withContext(Dispatchers.IO) {
        RemoveParticipantsAction(boardId, removeData, this@DrawingManager)()
    }

    /**
     * This wrapper and the ones below it only move the matching Body function onto Dispatchers.IO.
     * That makes them callable from the main thread.
     */
    suspend fun changeBoardGroup(drawingId: Long, moveToGroupId: String?): UiResponse<*> =
        withContext(Dispatchers.IO) {
            changeBoardGroupBody(drawingId, moveToGroupId)
        }

    suspend fun changeBoardName(drawingId: Long, name: String): UiResponse<Unit> =
        withContext(Dispatchers.IO) {
            changeBoardNameBody(drawingId, name)
        }

    suspend fun copyBoard(id: Long): UiResponse<DrawingEntity> = withContext(Dispatchers.IO) {
        copyBoardBody(id)
    }

    suspend fun callJoinBoard(sessionId: String): UiResponse<SessionData> = withContext(Dispatchers.IO) {
        callJoinBoardBody(sessionId)
    }

    /**
     * Needs the board to already have a serverId; without one it fails at once with no message and
     * no call is made. On success, the returned SessionData gets the local board id, and the same
     * response is merged into the table through applySessionDto. If the response cannot be
     * converted, it returns error_invalid_response and the database is not touched.
     */
    suspend fun callShareBoard(
        board: DrawingEntity,
        options: BoardOptions
    ): UiResponse<SessionData?> {

        val serverId = board.serverId ?: return UiResponse.Failure()
        LogUtils.log(
            "Trying to share session. drawingId = ${board.id}, serverId = $serverId",
            SessionManager::class
        )

        val shareDto = options.toShareBoardOptionsDto()

        val sessionResponse =
            sessionClient.share(serverId, shareDto)

        return when (sessionResponse) {
            is Success -> {
                LogUtils.log("Session shared. serverId = ${board.serverId}", SessionManager::class)
                val sessionData = sessionResponse.data.toSessionData(
                    context,
                    isInitialized = board.isInitialized
                ) ?: return UiResponse.Failure(
                    R.string.error_invalid_response
                )

                sessionData.board.id = board.id
                applySessionDto(sessionResponse.data)
                UiResponse.Success(sessionData)
            }

            is Failure -> {
                LogUtils.log("Share session failed. ${sessionResponse.error}", SessionManager::class)
                val error = sessionResponse.error
                // One listed apiCode gets the limit-reached message. Any other code uses the
                // error's own msgRes, and the generic share error covers a null msgRes.
                val msgRes = when (error.apiCode) {
                    "130016" -> R.string.error_failed_to_share_board_limit_reached
                    else -> error.msgRes
                } ?: R.string.error_failed_to_share_board
                UiResponse.Failure(msgRes)
            }
        }
    }

    /**
     * Works like callShareBoard but calls reShare, with the same conversion, id rewrite, apiCode
     * mapping and fallback message.
     */
    suspend fun callReShareBoard(
        board: DrawingEntity,
        options: BoardOptions
    ): UiResponse<SessionData?> {

        val serverId = board.serverId ?: return UiResponse.Failure()
        LogUtils.log(
            "Trying to reShare session. drawingId = ${board.id}, serverId = $serverId",
            SessionManager::class
        )

        val shareDto = options.toShareBoardOptionsDto()

        val sessionResponse =
            sessionClient.reShare(serverId, shareDto)

        return when (sessionResponse) {
            is Success -> {
                LogUtils.log("Session reShared. serverId = ${board.serverId}", SessionManager::class)
                val sessionData = sessionResponse.data.toSessionData(
                    context,
                    isInitialized = board.isInitialized
                ) ?: return UiResponse.Failure(
                    R.string.error_invalid_response
                )

                sessionData.board.id = board.id
                applySessionDto(sessionResponse.data)
                UiResponse.Success(sessionData)
            }

            is Failure -> {
                LogUtils.log("reShare session failed. ${sessionResponse.error}", SessionManager::class)
                val error = sessionResponse.error
                val msgRes = when (error.apiCode) {
                    "130016" -> R.string.error_failed_to_share_board_limit_reached
                    else -> error.msgRes
                } ?: R.string.error_failed_to_share_board
                UiResponse.Failure(msgRes)
            }
        }
    }

    suspend fun uploadBoardThumbnail(serverId: String, thumbnail: File): UiResponse<Unit> {
        return withContext(Dispatchers.IO) {
            uploadBoardThumbnailBody(serverId, thumbnail)
        }
    }

    /**
     * Uses the same loop as the upload attempts, but job is optional and attempts is not checked
     * before the first call. Passing 0 or less still makes one callJoinBoard call, then returns
     * Failure if that call fails. With a null job the 8000 ms wait still happens, but nothing can
     * cancel it.
     */
    suspend fun startCallJoinBoardAttempts(
        sessionId: String,
        scope: CoroutineScope,
        job: SyncJob?,
        attempts: Int = 5
    ): UiResponse<SessionData?> {
        LogUtils.log("Starting call join board attempts", DrawingManager::class)

        if (!context.hasNetworkConnection()) {
            job?.state = 1
            (context.applicationContext as Application).waitForNetworkConnection()
        }

        job?.state = 2

        val response = callJoinBoard(sessionId)
        if (response is UiResponse.Success) {
            return response
        }

        val remainingAttempts = attempts - 1
        if (remainingAttempts <= 0) {
            return UiResponse.Failure()
        }

        val delayJob = scope.launch {
            val delayMillis =
                ((2.0).pow(initialSyncRetryRate) * 1000).toLong()
            delay(delayMillis)
        }

        job?.setRetryDelayed(delayJob, response)
        delayJob.join()
        return startCallJoinBoardAttempts(sessionId, scope, job, remainingAttempts)
    }

    suspend fun findSessionByCode(sessionCode: String): UiResponse<DrawingEntity> =
        withContext(Dispatchers.IO) {
            FindSessionByCodeAction(sessionCode, this@DrawingManager)()
        }

    /**
     * The action takes sessionId first and boardId last, an order that differs from this method's
     * parameters.
     */
    suspend fun getBoardInitialized(
        boardId: Long,
        sessionId: String,
        firebaseClient: FirebaseClient
    ): UiResponse<Boolean?> {
        return withContext(Dispatchers.IO) {
            GetBoardInitializedAction(
                sessionId,
                firebaseClient,
                this@DrawingManager,
                boardId
            )()
        }
    }

    suspend fun checkAndDownloadSessionData(id: Long): UiResponse<*> {
        return withContext(Dispatchers.IO) {
            checkAndDownloadSessionDataBody(id)
        }
    }

    /**
     * Has three outcomes. A board already marked initialized goes straight to download, without
     * asking the server. Otherwise the flag is read from Firebase at dbUrl and stored locally. If
     * the server says not initialized, the call succeeds only when pages and actions exist
     * locally; if initialized, the data is downloaded. Work before the download runs on the
     * caller's dispatcher.
     */
    suspend fun checkAndDownloadSessionData(
        sessionId: String,
        board: DrawingEntity,
        dbUrl: String
    ): UiResponse<Unit> {
        LogUtils.log(
            "Trying to check and download drawing data. serverId = $sessionId",
            DrawingManager::class
        )

        if (board.isInitialized) {
            return downloadSessionData(
                board,
                dbUrl
            )
        }

        val firebaseClient = FirebaseClient(dbUrl)

        val getDrawingInitializedResponse =
            firebaseClient.getSessionInitialized(sessionId)

        val isInitialized = when (getDrawingInitializedResponse) {
            is Success -> {
                LogUtils.log(
                    "Drawing initialize got. serverId = $sessionId isInitialized = ${getDrawingInitializedResponse.data}",
                    DrawingManager::class
                )
                // A null flag from the server counts as not initialized.
                getDrawingInitializedResponse.data ?: false
            }

            is Failure -> {
                LogUtils.log(
                    "Get drawing initialize failed. drawingId = ${board.serverId}" +
                            " error: ${getDrawingInitializedResponse.error}",
                    DrawingManager::class
                )

                return UiResponse.Failure(
                    R.string.error_download_board_data
                )
            }
        }

        // The flag is saved before branching, so the row reflects the server's answer even if the
        // download that follows fails. With no open database this returns error_unknown.
        db?.drawingDao()?.updateInitialized(board.id, isInitialized)
            ?: return UiResponse.Failure(R.string.error_unknown)

        return if (!isInitialized) {
            // actionsExist already includes pagesExist, so the check means both are present.
            // ActionManager is queried only when pages exist.
            val pagesExist = PageManager.pagesExist(board.id)
            val actionsExist = pagesExist && ActionManager.hasBoardActions(board.id)

            if (pagesExist && actionsExist) {
                UiResponse.Success(Unit)
            } else {
                LogUtils.log("Board not fully uploaded", DrawingManager::class)
                UiResponse.Failure(R.string.error_not_fully_uploaded)
            }
        } else {
            downloadSessionData(board, dbUrl)
        }
    }

    private suspend fun downloadSessionData(
        board: DrawingEntity,
        dbUrl: String
    ): UiResponse<Unit> =
        withContext(Dispatchers.IO) {
            // The action is invoked with the IO CoroutineScope from withContext as its argument.
            DownloadSessionDataAction(board, dbUrl, this@DrawingManager)(this)
        }

    /**
     * Starts work on a new IO scope that no caller lifecycle controls; the returned Job is the
     * only handle for cancelling it.
     */
    fun syncStartAndEndTime(
        sessionId: String,
        board: DrawingEntity,
        dbUrl: String
    ): Job {
        val scope = CoroutineScope(Dispatchers.IO)
        return scope.launch {
            // The call's receiver is the launch's CoroutineScope and its arguments are in a
            // different order, so it does not call this method again.
            this.syncStartAndEndTime(board, dbUrl, sessionId)
        }
    }

    /**
     * Sizes the board from the device screen, adjusted for the requested orientation and, on
     * tablets, for the app bars. It then creates the board with one page and an active-page
     * action.
     */
    fun createBoardWithActivePage(
        name: String?,
        groupId: String? = null,
        portrait: Boolean = true
    ): UiResponse<DrawingEntity> {
        val displayMetrics = createDisplayMetrics(portrait)
        return createBoardWithActivePage(context, name, groupId, displayMetrics)
    }

    /**
     * Overrides only width and height of the metrics returned by mutate(), so fields such as
     * density still come from the device. Unlike createBoardWithActivePage, it adds no page or
     * action.
     */
    fun createBoardWithoutPage(
        name: String?,
        groupId: String?,
        width: Int,
        height: Int
    ): UiResponse<DrawingEntity> {
        val displayMetrics = context.getDisplayMetrics().mutate().apply {
            widthPixels = width
            heightPixels = height
        }

        return createBoardWithPermissionCheck(context, name, groupId, displayMetrics)
    }

    /**
     * Removes each of the group's boards and their related data locally only; no server call is
     * made. Does nothing when no database is open.
     */
    fun deleteGroupLocalBoards(groupId: String) {
        val boards = db?.drawingDao()?.getGroupDrawings(groupId) ?: return
        boards.forEach { drawing ->
            deleteLocalDrawing(drawing.id)
        }
    }

    @SuppressLint("StaticFieldLeak")
    fun deleteBoard(boardId: Long): Boolean {
        val board = getBoard(boardId) ?: return false

        if (board.serverId == null && !context.hasNetworkConnection()) {
            return false
        }

        val scope = CoroutineScope(Dispatchers.IO)

        val sessionTaskExecutor =
            SessionTaskExecutor.getInstance(context.applicationContext as Application)

        if (boardId == sessionTaskExecutor.sessionManager.boardId) {
            sessionTaskExecutor.disconnectBoard()
        }

        // The mark is written before the background work starts. Syncs keep it: applySessionDto
        // copies a local mark, and syncDeletedBoards skips marked rows.
        board.isMarkedDeleted = true
        updateDrawing(board)

        // The scope is created here and not stored, so this manager cannot cancel the job.
        scope.launch { deleteBoardBody(board.serverId, boardId) }

        return true
    }

    /**
     * Deletes locally only after the server confirms. On failure it only writes a log entry and
     * the local row stays as it is.
     */
    suspend fun deleteSession(id: Long, serverId: String) {
        LogUtils.log("Trying to delete session. drawingServerId = $serverId", DrawingManager::class)
        val deleteSessionResponse = sessionClient
            .delete(
                serverId
            )
        when (deleteSessionResponse) {
            is Success -> {
                LogUtils.log("Session deleted.", DrawingManager::class)
                deleteLocalDrawing(id)
            }

            is Failure -> {
                LogUtils.log("Delete session failed. ${deleteSessionResponse.error}", DrawingManager::class)
            }
        }
    }

    /**
     * Asks the server only for sessions changed since the current account's lastSync and merges
     * each one into the local table. It then sets lastSync to the server's lastUpdated. A failed
     * request leaves lastSync unchanged, so the next sync asks for the same range. Fails with no
     * message when there is no current account.
     */
    suspend fun syncBoards(): UiResponse<Unit> {
        LogUtils.log("Trying to sync boards preview", DrawingManager::class)

        val currentAccount = AccountPreferencesFactory.accountsPreferences.getCurrentAccount()
            ?: return UiResponse.Failure()

        val syncBoardsResponse = sessionClient
            .getUpdatedSessions(currentAccount.lastSync)

        when (syncBoardsResponse) {
            is Success -> {
                LogUtils.log("Boards synced", DrawingManager::class)
                applySessionsData(syncBoardsResponse.data)
                currentAccount.lastSync = syncBoardsResponse.data.lastUpdated
                return UiResponse.Success(Unit)
            }

            is Failure -> {
                LogUtils.log("Sync boards failed. ${syncBoardsResponse.error}", DrawingManager::class)
                val msgRes = syncBoardsResponse.error.msgRes
                    ?: R.string.error_sync_boards

                return UiResponse.Failure(msgRes)
            }
        }
    }

    suspend fun syncDeletedBoards(): UiResponse<Unit> {
        LogUtils.log("Trying to sync deleted boards preview", DrawingManager::class)

        val getDeletedSessionsIdsResponse = sessionClient
            .getDeletedSessions()

        when (getDeletedSessionsIdsResponse) {
            is Success -> {
                LogUtils.log("Deleted boards synced", DrawingManager::class)

                // Server ids with no local row are skipped. Rows already marked deleted are left
                // as they are instead of being removed here.
                getDeletedSessionsIdsResponse.data.forEach { serverId ->
                    getDrawingByServerId(serverId)?.let {
                        if (!it.isMarkedDeleted) {
                            deleteLocalDrawing(it.id)
                        }
                    }
                }

                return UiResponse.Success(Unit)
            }

            is Failure -> {
                LogUtils.log(
                    "Sync deleted boards failed. ${getDeletedSessionsIdsResponse.error}",
                    DrawingManager::class
                )
                val msgRes = getDeletedSessionsIdsResponse.error.msgRes
                    ?: R.string.error_sync_boards

                return UiResponse.Failure(msgRes)
            }
        }
    }

    /**
     * Creates the server session for a local board and writes the server's data over the local
     * row. The local id, name and isInitialized are kept; every other field comes from the
     * response. The local row is read again by id after the call, and if it is gone, the session
     * is inserted as a new row. The returned SessionData holds the merged board, because
     * sessionDrawing is its board object changed in place.
     */
    suspend fun createSession(board: DrawingEntity): UiResponse<SessionData?> {
        LogUtils.log("Trying to create new session. drawingId = ${board.id}", DrawingManager::class)
        val oldDrawingId = board.id

        val createSessionDto = board.toCreateSessionDto()
        val createSessionResponse = sessionClient.create(createSessionDto)

        when (createSessionResponse) {
            is Success -> {
                LogUtils.log(
                    "Session created. serverId = ${createSessionResponse.data.id}",
                    DrawingManager::class
                )

                val sessionData =
                    createSessionResponse.data.toSessionData(context, isInitialized = false)
                        ?: return UiResponse.Failure(R.string.error_invalid_response)

                val sessionDrawing = sessionData.board
                val localDrawing = getBoard(oldDrawingId)

                if (localDrawing != null) {
                    sessionDrawing.apply {
                        id = oldDrawingId
                        name = localDrawing.name
                        isInitialized = localDrawing.isInitialized
                    }

                    updateDrawing(sessionDrawing)
                } else {
                    db?.drawingDao()?.insert(sessionDrawing)
                }

                return UiResponse.Success(sessionData)
            }

            is Failure -> {
                LogUtils.log("Create session failed. ${createSessionResponse.error}", DrawingManager::class)
                val callError = createSessionResponse.error
                // One listed apiCode replaces msgRes. Otherwise the error's own message is used,
                // with error_upload_failed when that is null.
                var msgRes = callError.msgRes

                if (callError.apiCode == "130005") {
                    msgRes = R.string.error_max_boards_count_reached
                }

                return UiResponse.Failure(msgRes ?: R.string.error_upload_failed)
            }
        }
    }

    /**
     * Renames on the server first, then stores the name the server returned. lastModified only
     * moves forward: a local 2000 with a server updatedAt of 1500 stays 2000. If no local row has
     * this serverId, the server keeps the new name but error_board_not_found is returned.
     */
    suspend fun changeSessionName(serverId: String, name: String): UiResponse<Unit> {
        LogUtils.log("Trying to change session name. drawingServerId = $serverId", DrawingManager::class)

        val sessionResponse = sessionClient.changeName(serverId, name)

        when (sessionResponse) {
            is Success -> {
                LogUtils.log("Session name changed", DrawingManager::class)

                val drawing = getDrawingByServerId(serverId) ?: return UiResponse.Failure(
                    R.string.error_board_not_found
                )

                val lastModified = sessionResponse.data.updatedAt

                if (lastModified > drawing.lastModified) {
                    drawing.lastModified = lastModified
                }

                drawing.name = sessionResponse.data.name
                updateDrawing(drawing)

                return UiResponse.Success(Unit)
            }

            is Failure -> {
                LogUtils.log("Change session name failed. ${sessionResponse.error}", DrawingManager::class)
                val error = sessionResponse.error
                val msgRes = error.msgRes ?: R.string.error_unknown

                return UiResponse.Failure(msgRes)
            }
        }
    }

    /**
     * Asks the server for a copy and inserts it as a new local row. If the source board exists
     * locally, its actions and pages are copied under the new id. The copy takes the source's
     * isInitialized. Without a local source it is false and gets no pages or actions.
     */
    suspend fun copySession(serverId: String): UiResponse<DrawingEntity> {
        LogUtils.log("Trying to copy session. serverId = $serverId", DrawingManager::class)

        val sessionResponse = sessionClient.copy(serverId)

        when (sessionResponse) {
            is Success -> {
                LogUtils.log("Session was copied. serverId = ${sessionResponse.data.id}", DrawingManager::class)

                val existentDrawing = getDrawingByServerId(serverId)

                val copiedDrawing = sessionResponse.data.toDrawingEntity(
                    context,
                    isInitialized = existentDrawing?.isInitialized == true
                ).also {
                    // The return inside also exits copySession directly with a Failure, with no
                    // message, when no database is open.
                    it.id = db?.drawingDao()?.insert(it)
                            ?: return UiResponse.Failure()
                }
                val insertedId = copiedDrawing.id

                // Inside apply, id is the source board's id, while insertedId is the copy's id.
                existentDrawing?.apply {
                    actionManager.copyDrawingActions(id, insertedId)
                    PageManager(context).copyBoardPages(id, insertedId)
                }

                return UiResponse.Success(copiedDrawing)
            }

            is Failure -> {
                LogUtils.log("Copy session failed. ${sessionResponse.error}", DrawingManager::class)
                val error = sessionResponse.error
                val msgRes = error.msgRes ?: R.string.error_sync_boards

                return UiResponse.Failure(msgRes)
            }
        }
    }

    /**
     * Any storage failure becomes a Failure with no message, and the error details are not logged.
     */
    suspend fun uploadThumbnail(url: String, thumbnail: File): UiResponse<Unit> {
        LogUtils.log("Trying to upload thumbnail.", DrawingManager::class)
        val uploadThumbnailResponse = storageProvider.uploadImageNow(url, thumbnail)
        return when (uploadThumbnailResponse) {
            is Success -> {
                UiResponse.Success(Unit)
            }

            is Failure -> {
                UiResponse.Failure()
            }
        }
    }

    /**
     * Stores the URL locally only after the server accepts it. Unlike changeSessionName,
     * lastModified is set to the server's updatedAt even when that is older than the local value.
     */
    suspend fun changeSessionThumbnailUrl(serverId: String, url: String): UiResponse<Unit> {
        LogUtils.log("Trying to change session thumbnail url serverId = $serverId", DrawingManager::class)

        val sessionResponse =
            sessionClient.changeThumbnailUrl(serverId, url)

        when (sessionResponse) {
            is Success -> {
                val drawing = getDrawingByServerId(serverId)

                if (drawing == null) {
                    LogUtils.log("Drawing doesn't exist", DrawingManager::class)
                    return UiResponse.Failure(R.string.error_unknown)
                }
                LogUtils.log("Session thumbnail changed serverId = $serverId", DrawingManager::class)

                drawing.thumbnailURL = url
                drawing.lastModified = sessionResponse.data.updatedAt
                updateDrawing(drawing)

                return UiResponse.Success(Unit)
            }

            is Failure -> {
                LogUtils.log(
                    "Change session thumbnail url failed. ${sessionResponse.error}",
                    DrawingManager::class
                )
                val error = sessionResponse.error
                val msgRes = error.msgRes ?: R.string.error_sync_boards

                return UiResponse.Failure(msgRes)
            }
        }
    }

    private fun applySessionsData(sessionsData: SessionsDto) {
        // A null data list is treated as empty.
        val sessionDataList = sessionsData.data ?: mutableListOf()
        sessionDataList.forEach { sessionDataItem ->
            applySessionDto(sessionDataItem)
        }
    }

    /**
     * Inserts or updates one server session, matched by serverId. An existing row keeps its local
     * id and isInitialized, and a local deletion mark is never cleared: a row with id 7 marked
     * deleted stays id 7 and marked, whatever the converted entity holds. A new row is inserted
     * with isInitialized false. Invited participants are then applied under the resulting id.
     */
    fun applySessionDto(sessionDto: SessionDto): DrawingEntity {
        val drawing = sessionDto.toDrawingEntity(
            context,
            isInitialized = false
        )

        val localDrawing = drawing.serverId?.let {
            getDrawingByServerId(it)
        }

        if (localDrawing != null) {
            drawing.id = localDrawing.id
            drawing.isInitialized = localDrawing.isInitialized

            if (localDrawing.isMarkedDeleted) {
                drawing.isMarkedDeleted = true
            }

            updateDrawing(drawing)
        } else {
            drawing.id = db?.drawingDao()?.insert(drawing) ?: 0
        }

        participantManager.applyInvitedParticipants(drawing.id, sessionDto.invites)

        return drawing
    }

    /**
     * Starts from the current screen metrics and swaps width and height when the requested
     * orientation differs from the current one. Phones get this size unchanged. Tablets also
     * subtract the board's top bar and the collaboration bar peek.
     */
    private fun createDisplayMetrics(portrait: Boolean): DisplayMetrics {
        val resources = context.resources
        val displayMetrics = resources.displayMetrics.mutate()

        val tablet = resources.getBoolean(R.bool.isTablet)
        val landscape = resources.getBoolean(R.bool.is_landscape)

        val navBarHeight = context.getBottomNavBarHeight()

        // A current landscape screen of 1920x1080 with portrait requested becomes 1080x1920.
        if ((portrait && landscape) || (!portrait && !landscape)) {
            val temp = displayMetrics.widthPixels
            displayMetrics.widthPixels = displayMetrics.heightPixels
            displayMetrics.heightPixels = temp
        }

        if (!tablet) {
            return displayMetrics
        }

        val actionBarHeight =
            resources.getDimension(R.dimen.board_top_bar_height).toInt()
        val peekSize =
            resources.getDimension(R.dimen.collaboration_bar_peek_size).toInt()

        // After a swap, the nav bar height is added to the width (less the peek) and subtracted
        // from the height (with the top bar). For a 2560x1600 landscape screen with portrait
        // requested, nav bar 48, peek 100 and top bar 64: the swap gives 1600x2560, then
        // 1548x2448.
        if ((portrait && landscape) || (!portrait && !landscape)) {
            displayMetrics.widthPixels += navBarHeight - peekSize
            displayMetrics.heightPixels -= navBarHeight + actionBarHeight
        } else {
            displayMetrics.widthPixels -= peekSize
            displayMetrics.heightPixels -= actionBarHeight
        }

        return displayMetrics
    }

    private fun createBoardWithActivePage(
        context: Context,
        name: String?,
        groupId: String?,
        displayMetrics: DisplayMetrics
    ): UiResponse<DrawingEntity> {
        val drawingResponse = createBoardWithPermissionCheck(context, name, groupId, displayMetrics)

        // Page and action are added only after the board row has an id, since both use
        // createdDrawing.id. If creation fails, nothing else is written.
        if (drawingResponse is UiResponse.Success) {
            val createdDrawing = drawingResponse.data

            val page = PageManager(context).addPage(createdDrawing.id)
            val action = actionManager.createActivePageAction(createdDrawing.id, page.number)

            ActionManager.insertAction(action, uploaded = false)
        }

        return drawingResponse
    }

    /**
     * Checks account limits first: a non-null result from canCreateBoard means refused, and its
     * msg is returned. A groupId with no matching group is logged as an exception and dropped, so
     * the board lands outside any group. A null name becomes the default board name. The returned
     * entity carries the id from the insert.
     */
    private fun createBoardWithPermissionCheck(
        context: Context,
        name: String?,
        groupId: String?,
        displayMetrics: DisplayMetrics
    ): UiResponse<DrawingEntity> {
        val isBoardCanBeCreated = AccountUIConfigs.canCreateBoard()

        if (isBoardCanBeCreated != null) {
            return UiResponse.Failure(isBoardCanBeCreated.msg)
        }

        var initialGroupId = groupId

        if (groupId != null && GroupContactManager.getGroup(groupId) == null) {
            LogUtils.logException(
                IllegalArgumentException(
                    "Specified groupId's group not found: $groupId"
                )
            )

            initialGroupId = null
        }

        val initialName = name ?: context.getString(R.string.board_default_name)

        val drawing = initBoard(initialName, initialGroupId, displayMetrics)
        // Returns a Failure with no message when no database is open; initBoard has already run by
        // then, but nothing is saved.
        val boardId = db?.drawingDao()?.insert(drawing) ?: return UiResponse.Failure()

        drawing.id = boardId
        LogUtils.log("Board created id = $boardId", DrawingManager::class)

        return UiResponse.Success(drawing)
    }

    /**
     * Removes a board and its pages, actions, participants and messages without contacting the
     * server. The board row is deleted only when db is open; the other four deletions go through
     * their own managers whether or not it is.
     */
    fun deleteLocalDrawing(drawingId: Long) {
        db?.drawingDao()?.delete(drawingId)
        PageManager(context).deleteBoardPages(drawingId)
        actionManager.deleteBoardActions(drawingId)
        ParticipantManager.deleteBoardParticipants(drawingId)
        MessageManager.deleteDrawingMessages(drawingId)
    }
}
