/*
 * Keeps a board's drawing actions in the local Room action table in step with a remote session.
 * Local edits are stored with an uploaded flag of false, while downloaded and live Firebase
 * actions are stored as uploaded, and pending rows are gathered for sending after their images are
 * uploaded. Saving depends on the action type: graphs are rendered into image files and picked
 * images are copied into app storage before the row is inserted. Incoming actions reach observers
 * through onActionAdded, and image actions that still lack a file go to an
 * ActionPreparationService whose results come out through onActionPrepared.
 */
package com.zalrorex.liveboard.domain.manager

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Base64InputStream
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.Action
import com.zalrorex.liveboard.actions.ActionFactory
import com.zalrorex.liveboard.actions.ActivePageAction
import com.zalrorex.liveboard.actions.ChangeBackgroundAction
import com.zalrorex.liveboard.actions.DrawingAction
import com.zalrorex.liveboard.actions.DrawingActionGraph
import com.zalrorex.liveboard.actions.DrawingActionImage
import com.zalrorex.liveboard.actions.DrawingActionUrlImage
import com.zalrorex.liveboard.actions.mappers.toAction
import com.zalrorex.liveboard.actions.mappers.toActionDto
import com.zalrorex.liveboard.actions.mappers.toActivePageAction
import com.zalrorex.liveboard.actions.mappers.toDrawingActionImage
import com.zalrorex.liveboard.domain.converters.toAction
import com.zalrorex.liveboard.domain.converters.toActionEntity
import com.zalrorex.liveboard.domain.data.ActionsData
import com.zalrorex.liveboard.domain.serializers.convertToMap
import com.zalrorex.liveboard.network.data.ImageCredentialsDto
import com.zalrorex.liveboard.network.data.actions.ActionDto
import com.zalrorex.liveboard.network.data.actions.ActivePageActionDto
import com.zalrorex.liveboard.network.data.actions.DrawingActionImageDto
import com.zalrorex.liveboard.network.firebase.FirebaseClient
import com.zalrorex.liveboard.network.rest.CallError
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.client.SessionClient
import com.zalrorex.liveboard.network.rest.client.StorageClient
import com.zalrorex.liveboard.pages.extensions.emitInScope
import com.zalrorex.liveboard.persistence.room.Database
import com.zalrorex.liveboard.persistence.room.dao.ActionDao
import com.zalrorex.liveboard.persistence.room.entity.ActionEntity
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.services.GraphToImageService
import com.zalrorex.liveboard.services.Success
import com.zalrorex.liveboard.util.LogUtils
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class ActionManager (
    context: Context,
    private val sessionClient: SessionClient
) : Manager(context) {

    /**
     * Supplies the creator id only in createActivePageAction; every other save path stamps the
     * inherited accountId instead.
     */
    private val settings = SettingsPreferencesFactory.settings
    /**
     * The one live Firebase listener. connectListener replaces it, and removeListener detaches it
     * and clears it back to null.
     */
    private var listenerService: ServerActionsListenerService? = null
    /**
     * Live image actions that still have no file are handed to this service only while it is set.
     * startActionsPreparation keeps the existing service when its board id matches.
     */
    var actionPreparationService: ActionPreparationService? = null

    /**
     * Carries server actions after they are stored. An activePage action is emitted only when it
     * is not older than the latest stored one.
     */
    val onActionAdded = MutableSharedFlow<Action>()
    /**
     * Fed by the listener that startActionsPreparation attaches to the preparation service.
     */
    val onActionPrepared = MutableSharedFlow<DrawingAction>()

    /**
     * Stamps the current account as creator, then stores the action. A background change on a page
     * that already has one gets a fresh createdTime before insert. Without an earlier background
     * action, it is inserted with its existing time.
     */
    suspend fun saveAction(action: Action) {
        action.creatorId = accountId
        if (action is ChangeBackgroundAction) {
            // Both drawingId and pageNumber must be set on a background action, since the !!
            // throws on null.
            val lastBgAction = getLastBackgroundAction(action.drawingId!!, action.pageNumber!!)
            if (lastBgAction != null) {
                action.createdTime = System.currentTimeMillis()
                insertAction(action, false)
                return
            }
        }
        // A graph row is stored only after its image file is written, so if rendering or writing
        // fails, nothing is inserted.
        if (action is DrawingActionGraph) {
            saveGraphActionFile(action)
        } else {
            insertAction(action, false)
        }
    }

    /**
     * Renders the graph to Base64 text, decodes it as a stream into the board's image storage,
     * then records the file on the action and inserts it. A null graph or a non-Success render
     * returns with nothing saved.
     */
    private suspend fun saveGraphActionFile(graphAction: DrawingActionGraph) {
        val graph = graphAction.graph ?: return
        val result = GraphToImageService
            .getInstance(context as Application)
            .convertGraphToBase64Image(graph)
        if (result is Success<GraphToImageService.ImageData>) {
            // Base64InputStream decodes the text as it is read, so the file manager receives raw
            // image bytes rather than Base64.
            val bytes = result.data.base64Image.toByteArray()
            val ims = Base64InputStream(ByteArrayInputStream(bytes), Base64.DEFAULT)
            // use closes the decoding stream after the file is written, and also if writing
            // throws.
            ims.use {
                val fm = FileManager.getInstance(context)
                val imageFile = fm.storeGraphActionImageFile(
                    it, graphAction.drawingId!!, graphAction.id!!, result.data.mimeType
                )
                if (imageFile != null) {
                    // The three image fields change together under the action's monitor, so
                    // readers that lock the same action see either the preview or the finished
                    // file. Clearing tempImageDrawable drops the temporary preview.
                    synchronized(graphAction) {
                        graphAction.imageFileName = imageFile.name
                        graphAction.imageFile = imageFile
                        graphAction.tempImageDrawable = null
                    }
                    insertAction(graphAction, false)
                }
            }
        }
    }

    /**
     * Copies a picked image Uri into the board's action storage on the caller's thread, since this
     * function is not suspending. When the copy yields no file, the action is left unchanged and
     * not stored.
     */
    fun saveImageAction(imageAction: DrawingActionImage, imageFileUri: Uri) {
        val fm = FileManager.getInstance(context)
        val imageFile = fm.storeImageAction(imageFileUri, imageAction.drawingId!!, imageAction.id!!)
        if (imageFile != null) {
            synchronized(imageAction) {
                imageAction.imageFileName = imageFile.name
                imageAction.imageFile = imageFile
                imageAction.tempImageDrawable = null
                imageAction.creatorId = accountId
            }
            insertAction(imageAction, false)
        }
    }

    /**
     * Subscribes starting at the order after the last uploaded local row, or at 0 when none
     * exists, so stored actions are not requested again. For example, a last uploaded order of 41
     * starts listening at 42.
     */
    fun connectListener(boardId: Long, sessionId: String, firebaseClient: FirebaseClient, scope: CoroutineScope) {
        listenerService = ServerActionsListenerService(boardId, scope)
        val db = db?.actionDao() ?: return

        val lastUploadedAction = db.getLastUploadedAction(boardId)
        firebaseClient.addActionListener(
            sessionId,
            lastUploadedAction?.order?.inc() ?: 0,
            listenerService!!
        )
    }

    /**
     * Does nothing when no listener is attached, so repeated calls are harmless.
     */
    fun removeListener(firebaseClient: FirebaseClient) {
        listenerService?.let {
            firebaseClient.removeListener(it)
            listenerService = null
        }
    }

    fun removeActionPreparationService() {
        actionPreparationService = null
    }

    suspend fun getImageCredentials(
        sessionId: String, imageExtension: String
    ): com.zalrorex.liveboard.network.rest.Result<ImageCredentialsDto, CallError> {
        return sessionClient.getImageCredentials(sessionId, imageExtension)
    }

    /**
     * Fetches the session actions after the last uploaded order and stores them as uploaded. On
     * success it reports how many were fetched, which includes entries that applyActions drops for
     * lacking a page number. A missing database or a failed apply gives error_unknown, and a
     * network failure gives error_download_board_data.
     */
    suspend fun downloadActions(
        boardId: Long,
        sessionId: String,
        firebaseClient: FirebaseClient
    ): UiResponse<Int> {
        LogUtils.log("Trying to download drawing actions. sessionId = $sessionId", ActionManager::class.java)
        val db = db?.actionDao() ?: return UiResponse.Failure(R.string.error_unknown)
        val lastUploaded = db.getLastUploadedAction(boardId)
        // The order is sent as text. With no uploaded row, -1 becomes "0"; a last order of 9
        // becomes "10".
        var order = "${(lastUploaded?.order ?: -1).inc()}"
        when (val res = firebaseClient.getSessionActions(sessionId, order)) {
            is com.zalrorex.liveboard.network.rest.Success -> {
                val actions = res.data
                LogUtils.log("Drawing actions downloaded. sessionId = $sessionId count = ${actions.size}",
                    ActionManager::class.java)
                if (applyActions(boardId, actions, true)) {
                    return UiResponse.Success(actions.size)
                } else {
                    LogUtils.log("Apply actions failed. sessionId = $sessionId", ActionManager::class.java)
                    return UiResponse.Failure(R.string.error_unknown)
                }
            }
            is com.zalrorex.liveboard.network.rest.Failure -> {
                LogUtils.log("Download session actions failed. sessionId = $sessionId ${res.error}", ActionManager::class.java)
                return UiResponse.Failure(R.string.error_download_board_data)
            }
        }
    }

    /**
     * Keeps one preparation service per board. Asking for the same board returns early, while
     * another board id replaces the stored service with a new one. Prepared actions are emitted to
     * onActionPrepared in the given scope.
     */
    fun startActionsPreparation(boardId: Long, scope: CoroutineScope) {
        if (actionPreparationService?.boardId == boardId) {
            return
        }
        val service = ActionPreparationService(context as Application, boardId, scope).apply {
            listener = object : ActionPreparationService.Listener {
                override fun onActionPrepared(action: DrawingAction) {
                    this@ActionManager.onActionPrepared.emitInScope(scope, action)
                }
            }
        }
        actionPreparationService = service
        service.execute()
    }

    /**
     * Acts only when the current service belongs to this board and has already started.
     */
    fun resetPreparationPriorityByPageNumber(boardId: Long, pageNumber: Int) {
        if (actionPreparationService?.boardId == boardId && actionPreparationService?.started == true) {
            actionPreparationService?.resetPagePriority(pageNumber)
        }
    }

    /**
     * Duplicates every action row of one board into the board copedBoardId. Each row's id is set
     * to 0 and its drawingId retargeted. Image rows also get their file copied, and their entity
     * is rebuilt with the new file name and the old uploaded flag, with null treated as false. All
     * rows go in one bulkInsert.
     */
    fun copyDrawingActions(srcBoardId: Long, copedBoardId: Long) {
        val db = getActionDb() ?: return
        val actions = db.getActions(srcBoardId).map {
            it.id = 0
            it.drawingId = copedBoardId
            if (it.type in DrawingActionImage.subClassTypes) {
                val imageAction = it.toAction() as DrawingActionImage
                imageAction.imageFileName?.let { file ->
                    val newFile = FileManager.getInstance(context).copyActionImageFile(
                        srcBoardId, file, copedBoardId, imageAction.id!!
                    )
                    // When the file copy returns null, the copied action is left with no file
                    // name.
                    imageAction.imageFileName = newFile?.name
                }
                imageAction.toActionEntity(it.uploaded ?: false)
            } else {
                it
            }
        }
        db.bulkInsert(actions)
    }

    /**
     * Builds the upload payload from rows not yet uploaded, with each action's DTO map keyed by
     * its order as text, so order 7 becomes key "7". URL image actions without a URL upload their
     * local file first and are re-saved with the new URL, so a later retry does not upload the
     * file again. A failed image upload or map conversion returns Failure and drops all partial
     * data. Skipped actions are missing from the map but still present in the returned entity
     * list.
     */
    suspend fun getBoardActionsForUpload(boardId: Long, serverId: String): UiResponse<ActionsData> {
        val db = db?.actionDao() ?: return UiResponse.Failure()
        val actions = db.getNotUploadedActions(boardId) ?: return UiResponse.Failure()
        val actionsData = hashMapOf<String, Map<String, Any?>>()
        val fm = FileManager.getInstance(context)
        actions.forEach {
            val action = it.toAction()
            if (action is DrawingActionImage && action is DrawingActionUrlImage && action.imageUrl == null) {
                // Actions whose image file is missing are left out of the upload data
                val fileName = action.imageFileName ?: return@forEach
                val imageFile = fm.getImageAction(boardId, fileName)
                if (!imageFile.exists()) {
                    return@forEach
                }
                // This return is non-local, so it ends the whole function, not just the current
                // forEach step.
                val url = uploadImageFile(serverId, imageFile) ?: return UiResponse.Failure()
                action.imageUrl = url
                // Re-inserting keeps the row's previous uploaded flag, so the row stays pending
                // until updateActionsUploaded marks it.
                insertAction(action, it.uploaded ?: false)
            }
            val actionDto = action.toActionDto()
            val data = actionDto.convertToMap() ?: return UiResponse.Failure()
            actionsData[actionDto.order.toString()] = data
        }
        return UiResponse.Success(ActionsData(actions, actionsData))
    }

    /**
     * Null when no database is open or no row matches.
     */
    fun getAction(boardId: Long, actionId: String): Action? {
        return getActionDb()?.getAction(boardId, actionId)?.toAction()
    }

    /**
     * Falls back to -1 so that callers using inc() give the first action order 0.
     */
    fun getMaxOrder(drawingId: Long): Int {
        return getActionDb()?.getMaxOrder(drawingId) ?: -1
    }

    /**
     * Deletes each row of the page after removing its stored file. Image-type rows lose their
     * image file, and "formula" rows lose the formula file keyed by actionId. Other types are only
     * deleted from the table.
     */
    fun deletePageActions(boardId: Long, pageNumber: Int) {
        val db = db?.actionDao() ?: return
        db.getPageActions(boardId, pageNumber).forEach {
            when(it.type) {
                in DrawingActionImage.subClassTypes -> {
                    val action = it.toAction() as DrawingActionImage
                    action.imageFileName?.let { fileName ->
                        FileManager.getInstance(context).deleteImageAction(
                            boardId, fileName
                        )
                    }
                }
                "formula" -> {
                    FileManager.getInstance(context).deleteFormulaAction(
                        boardId, it.actionId
                    )
                }
            }
            db.delete(it)
        }
    }

    /**
     * Builds an activePage action but does not store it. Its order is one past the board's current
     * maximum, so a maximum of 12 gives 13. A negative page number throws
     * IllegalArgumentException.
     */
    fun createActivePageAction(drawingId: Long, activePageNumber: Int): ActivePageAction {
        if (activePageNumber < 0) {
            throw IllegalArgumentException("ActivePageAction number can't be < 0")
        }
        return (ActionFactory.newAction(ActivePageAction::class.java) as ActivePageAction).apply {
            id = UUID.randomUUID().toString()
            this.drawingId = drawingId
            creatorId = settings.currentAccountId
            createdTime = System.currentTimeMillis()
            pageNumber = activePageNumber
            order = getMaxOrder(drawingId).inc()
        }
    }

    fun deleteBoardActions(boardId: Long) {
        // Uses a FileManager built for the current account rather than getInstance. Files are
        // removed before the table rows.
        FileManager(context, accountId).deleteBoardActions(boardId)
        getActionDb()?.deleteDrawingActions(boardId)
    }

    /**
     * Copies one page's actions onto another page of the same board, skipping "activePage" and
     * "bg" rows. Each copy gets a new UUID and the next order after the board maximum: with a
     * maximum of 20 and three copies, they get 21, 22 and 23. Copies are stored as not uploaded
     * and also returned.
     */
    fun copyPageActions(boardId: Long, fromPageNumber: Int, intoPageNumber: Int): List<Action> {
        val db = getActionDb() ?: return emptyList()
        val pageActions = db.getPageActions(boardId, fromPageNumber)?.toMutableList() ?: return emptyList()

        val actions = mutableListOf<Action>()
        var maxOrder = getMaxOrder(boardId)

        // Maps old ids to new ids so that a copy's targetId points at the copy of its target. A
        // target that is not met earlier in the page's list leaves targetId null.
        val actionsIds = hashMapOf<String, String>()

        // An index loop is used because skipped rows are removed in place, and i is not advanced
        // after removeAt.
        var i = 0
        while (i < pageActions.size) {
            val actionEntity = pageActions[i]
            if (actionEntity.type == "activePage" || actionEntity.type == "bg") {
                pageActions.removeAt(i)
                continue
            }
            val action = actionEntity.toAction()
            val newId = UUID.randomUUID().toString()
            actionsIds[action.id!!] = newId

            action.id = newId
            action.pageNumber = intoPageNumber
            action.order = maxOrder.inc().also { maxOrder = it }

            if (action is DrawingAction) {
                action.targetId?.let { action.targetId = actionsIds[it] }
            }

            when(action) {
                is DrawingActionGraph -> {
                    action.imageFileName?.let { file ->
                        val newFile = FileManager.getInstance(context).copyActionImageFile(
                            boardId, file, boardId, action.id!!
                        )
                        action.imageFileName = newFile?.name
                    }
                }
                is DrawingActionImage -> {
                    action.imageFileName?.let { file ->
                        val newFile = FileManager.getInstance(context).copyActionImageFile(
                            boardId, file, boardId, action.id!!
                        )
                        action.imageFileName = newFile?.name
                    }
                }
            }

            actions.add(action)
            // Overwrites the slot with the copy's entity, so the list ends up holding only new
            // rows for the bulk insert.
            pageActions[i] = action.toActionEntity(false)
            i++
        }

        if (pageActions.isNotEmpty()) {
            actionDb()?.bulkInsert(pageActions)
        }

        return actions
    }

    /**
     * Stores downloaded actions sorted by order, drops those without a page number, binds each to
     * the board, and lets URL image actions reuse a matching local file. It then renumbers pending
     * local rows. An empty list returns true without touching the database, and a missing database
     * returns false.
     */
    private fun applyActions(boardId: Long, actionsDto: List<ActionDto>, uploaded: Boolean): Boolean {
        if (actionsDto.isEmpty()) {
            return true
        }
        val entities = actionsDto
            .sortedBy { it.order }
            .filter { it.pageNumber != null }
            .map {
                val action = it.toAction()
                action.drawingId = boardId
                when (action) {
                    is DrawingActionUrlImage -> tryToFinedUrlImageActionFile(action)
                }
                action.toActionEntity(uploaded)
            }
        val db = db?.actionDao() ?: return false
        db.bulkInsert(entities)

        // Local actions that are not uploaded yet are renumbered to follow the downloaded ones
        val notUploadedActions = db.getNotUploadedActions(boardId)
        // For example, a last downloaded order of 15 with three pending rows gives 16, 17 and 18.
        // A row that already holds its number is not rewritten. The !! throws if that DTO has no
        // order.
        var order = actionsDto.last().order!!.inc()
        notUploadedActions.forEach {
            if (it.order != order) {
                it.order = order
                db.update(it)
            }
            order++
        }
        return true
    }

    /**
     * Gets upload credentials for the file's extension, uploads the file to the returned URL, and
     * returns that URL without its query. Returns null if either call fails.
     */
    private suspend fun uploadImageFile(sessionId: String, imageFile: File): String? {
        return when(val credsRes = sessionClient.getImageCredentials(sessionId, imageFile.extension)) {
            is Failure -> null
            is com.zalrorex.liveboard.network.rest.Success -> {
                val res = StorageClient().uploadImageNow(credsRes.data.url, imageFile)
                when (res) {
                    is Failure -> null
                    is com.zalrorex.liveboard.network.rest.Success -> {
                        getUrlWithoutParameters(credsRes.data.url)
                    }
                }
            }
        }
    }

    private fun getLastBackgroundAction(drawingId: Long, pageNumber: Int): ChangeBackgroundAction? {
        return getActionDb()
            ?.getLastActionByType(drawingId, pageNumber, "bg")
            ?.toAction() as ChangeBackgroundAction?
    }

    /**
     * If the incoming URL image targets a stored action with the same imageUrl, it borrows that
     * action's file name so the image is not fetched again. With no target, nothing changes.
     */
    private fun tryToFinedUrlImageActionFile(imageAction: DrawingActionUrlImage) {
        if (imageAction.targetId == null) {
            return
        }
        val sameAction = getAction(imageAction.drawingId!!, imageAction.targetId!!)
            as DrawingActionUrlImage?

        if (sameAction != null && sameAction.imageUrl == imageAction.imageUrl) {
            imageAction.imageFileName = sameAction.imageFileName
        }
    }

    /**
     * Same reuse for graphs. The stored target must be a graph with an equal graph value, and then
     * its imageFile object is shared. The safe cast ignores targets of other types.
     */
    private fun tryToFinedGraphActionFile(graphAction: DrawingActionGraph) {
        if (graphAction.targetId == null) {
            return
        }
        val sameAction = getAction(graphAction.drawingId!!, graphAction.targetId!!)
                as? DrawingActionGraph
        if (sameAction != null && sameAction.graph == graphAction.graph) {
            graphAction.imageFile = sameAction.imageFile
        }
    }

    /**
     * Reads through the inherited db and returns null when none is available.
     */
    fun getActionDb(): ActionDao? = db?.actionDao()

    /**
     * Handles Firebase child events for one board. Added and changed children are both applied,
     * and removals are ignored.
     */
    inner class ServerActionsListenerService(
        private val boardId: Long,
        scope: CoroutineScope
    ) : FirebaseClient.ChildListener<ActionDto>(scope) {

        override fun onChildAdded(data: ActionDto) {
            data.applyAction()
        }

        override fun onChildRemoved(data: ActionDto) {
        }

        override fun onChildChanged(data: ActionDto) {
            data.applyAction()
        }

        // Rebinds the DTO to the local board and drops it if the row already exists, which absorbs
        // repeated delivery from change events or from re-attaching. The existence check runs on
        // the calling thread, while inserts are launched in scope.
        private fun ActionDto?.applyAction() {
            if (this == null) {
                return
            }
            this.drawingId = boardId
            val db = db?.actionDao() ?: return
            // The lookup uses the drawingId set just above, so it is keyed by the local board id
            // and not the sender's.
            if (db.doesActionExist(drawingId!!, id!!)) {
                return
            }
            when (this) {
                is DrawingActionImageDto -> applyImageAction(toDrawingActionImage())
                is ActivePageActionDto -> applyActivePageAction(toActivePageAction())
                else -> applyDrawingAction(toAction())
            }
        }

        private fun applyDrawingAction(action: Action) {
            scope.launch {
                insertAction(action, true)
                onActionAdded.emit(action)
            }
        }

        // Looks for a reusable local file first. If the action still has none after insert, it is
        // queued for preparation, and it is emitted only after insert in the same coroutine.
        private fun applyImageAction(imageAction: DrawingActionImage) {
            when(imageAction) {
                is DrawingActionGraph -> tryToFinedGraphActionFile(imageAction)
                is DrawingActionUrlImage -> tryToFinedUrlImageActionFile(imageAction)
            }
            scope.launch {
                insertAction(imageAction, true)
                if (imageAction.imageFile == null) {
                    actionPreparationService?.prepareAction(imageAction)
                }
                onActionAdded.emit(imageAction)
            }
        }

        private fun applyActivePageAction(activePageAction: ActivePageAction) {
            LogUtils.log("Trying to apply ActivePageAction. active page number = " +
                    "${activePageAction.pageNumber}", SessionManager::class.java)
            // A missing page number is logged as an exception and the action is dropped without
            // storing.
            if (activePageAction.pageNumber == null) {
                val ex = IllegalArgumentException("The activePageAction pageNumber is null. " +
                        "id: ${activePageAction.id}")
                LogUtils.logException(ex)
                return
            }
            scope.launch {
                insertAction(activePageAction, true)
            }
            // Emission is skipped when the stored activePage action has a higher order, for
            // example stored 30 and incoming 25, so an older page switch does not move observers
            // back.
            val lastActivePageAction = getLastActivePageAction(boardId)
            if (
                lastActivePageAction != null &&
                lastActivePageAction.order!! > activePageAction.order!!
            ) {
                return
            }
            onActionAdded.emitInScope(scope, activePageAction)
        }

    }


    companion object {

        /**
         * Issues one update per entity by actionId. With no open database, nothing is marked.
         */
        fun updateActionsUploaded(boardId: Long, actions: List<ActionEntity>) {
            actions.forEach {
                actionDb()?.updateActionUploaded(boardId, it.actionId)
            }
        }

        /**
         * Returns 0 when there is no database or no row.
         */
        fun getLatestCreatedActionTime(drawingId: Long): Long {
            return actionDb()?.getLatestCreatedActionTime(drawingId) ?: 0
        }

        /**
         * The page variant only looks at rows of type "activePage".
         */
        fun getLatestCreatedActionTime(drawingId: Long, pageNumber: Int): Long {
            return actionDb()
                ?.getLatestCreatedActionTime(drawingId, pageNumber, "activePage")
                ?: 0
        }

        fun getLastActivePageAction(drawingId: Long): ActivePageAction? {
            return actionDb()
                ?.getLastActionByType(drawingId, "activePage")
                ?.toAction() as ActivePageAction?
        }

        fun updateActionsCreatorId(creatorId: String) {
            actionDb()?.updateCreatorId(creatorId)
        }

        fun hasBoardActions(boardId: Long): Boolean {
            return actionDb()?.hasBoardActions(boardId) ?: false
        }

        fun getPageActions(drawingId: Long, pageNumber: Int): List<Action> {
            val db = actionDb() ?: return arrayListOf()
            val actions = db.getPageActions(drawingId, pageNumber) ?: return arrayListOf()
            return actions.map { it.toAction() }
        }

        /**
         * Sorts the page's rows into the caller's lists by uploaded flag, skipping activePage
         * rows. A null flag counts as not uploaded. The lists are appended to and never cleared.
         */
        fun getPageActions(
            drawingId: Long,
            pageNumber: Int,
            uploadedActions: MutableList<Action>,
            notUploadedActions: MutableList<Action>
        ) {
            val db = actionDb() ?: return
            val actions = db.getPageActions(drawingId, pageNumber) ?: return
            actions.forEach {
                if (it.type == "activePage") {
                    return@forEach
                }
                if (it.uploaded == true) {
                    uploadedActions.add(it.toAction())
                } else {
                    notUploadedActions.add(it.toAction())
                }
            }
        }

        /**
         * Companion-level so that both instances and the inner listener share it. It does nothing
         * when no database is open.
         */
        fun insertAction(action: Action, uploaded: Boolean) {
            actionDb()?.insert(action.toActionEntity(uploaded))
        }

        /**
         * Reads Database.currentOpenDb at each call, so companion functions act on whichever
         * database is open at that moment.
         */
        private fun actionDb(): ActionDao? = Database.currentOpenDb?.actionDao()

        fun getUrlWithoutParameters(url: String): String {
            val uri = URI(url)
            return URI(
                uri.scheme,
                uri.authority,
                uri.path, null, uri.fragment
            ).toString()

        }

    }

}
