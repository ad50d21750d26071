/*
 * Uploads a board's actions to a Firebase session in order, with only the head of a queue in
 * flight at a time. start() builds a private single-thread scope, then either first syncs the
 * local upload flags with the server's last uploaded action or goes straight to loading
 * not-uploaded actions from the local db into actionsQueue. enqueueAction appends to the queue,
 * and each Firebase commit or error callback removes the head and calls uploadNext, which sends
 * the next one. Image actions without a URL wait for ActionFileUploadService to upload their file
 * before they are sent. Committed actions take the server's order and time, are saved as uploaded
 * and are passed to the Listener.
 */
package com.zalrorex.liveboard.domain.manager

import android.content.Context
import androidx.annotation.StringRes
import com.google.firebase.database.DatabaseException
import com.zalrorex.liveboard.actions.Action
import com.zalrorex.liveboard.actions.DrawingActionGraph
import com.zalrorex.liveboard.actions.DrawingActionUrlImage
import com.zalrorex.liveboard.actions.mappers.toAction
import com.zalrorex.liveboard.actions.mappers.toActionDto
import com.zalrorex.liveboard.domain.converters.toAction
import com.zalrorex.liveboard.network.data.actions.ActionDto
import com.zalrorex.liveboard.network.firebase.FirebaseClient
import com.zalrorex.liveboard.network.firebase.sendAction
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.removeFirstIf
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ActionUploadService(
    private val context: Context,
    private val boardId: Long,
    private val sessionId: String,
    private val firebaseClient: FirebaseClient,
    private val parentScope: CoroutineScope,
    private val actionManager: ActionManager,
    private val listener: Listener
) {
    private val fileUploadService = ActionFileUploadService(context, sessionId, parentScope, actionManager)
    private lateinit var dispatcher: ExecutorCoroutineDispatcher
    private lateinit var scope: CoroutineScope
    /**
     * The db is asked for bufferLimit + 1 rows. With 51 rows, 50 fill the queue and the 51st sets
     * needLocalDbFetch, so the remaining rows are read again once the queue drains.
     */
    private val bufferLimit = 50
    private val actionsQueue = ArrayList<Action>(bufferLimit)
    /**
     * This is read without the lock by sendAction and the callbacks, so it is atomic rather than a
     * plain var.
     */
    val started = AtomicBoolean(false)
    /**
     * Until the first db fetch has run, enqueueAction drops every action it gets.
     */
    private var bufferedUploadStarted = false
    /**
     * While this is true, new actions are dropped. uploadNext calls startBufferedUpload once the
     * queue is empty, and that call clears the flag.
     */
    private var needLocalDbFetch = false
    /**
     * This is the server-assigned order of the last committed action. stop() keeps it, so it
     * carries over to a later start().
     */
    private var lastUploadedOrder: Int = 0


    fun start() {
        synchronized(this) {
            if (!started.get()) {
                // Without an action db, start() returns before setting started, so a later
                // sendAction fails its check.
                val actionDb = this.actionManager.getActionDb() ?: return
                // While started, every change to actionsQueue and the flags runs on this one thread,
                // which is why the plain ArrayList and vars need no locking.
                dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
                // An own Job, child of the parent's, so stop() leaves the parent's other coroutines
                // running.
                scope = CoroutineScope(
                    parentScope.coroutineContext + Job(parentScope.coroutineContext[Job]) + dispatcher
                )
                started.set(true)
                bufferedUploadStarted = false
                fileUploadService.start()
                LogUtils.log("Started. boardId: $boardId", ActionUploadService::class)

                // When old uploadable actions exist, the legacy path first asks the server how far
                // the upload got, and only then starts the buffered upload.
                if (actionDb.hasOldUploadableAction(boardId))
                    startLegacyUpdate(sessionId)
                else
                    startBufferedUpload()
            }
        }
    }

    fun stop() {
        synchronized(this) {
            if (started.get()) {
                // Pending coroutines are cancelled and the executor is shut. bufferedUploadStarted
                // is reset by the next start().
                scope.cancel()
                dispatcher.close()
                actionsQueue.clear()
                started.set(false)
                fileUploadService.stop()
                LogUtils.log("Stopped. boardId: $boardId", ActionUploadService::class)
            }
        }
    }


    /**
     * This throws IllegalStateException before start() or after stop(). Otherwise it moves the
     * action onto the service thread.
     */
    fun sendAction(action: Action) {
        check(started.get()) { "Service not started call start first." }
        scope.launch {
            enqueueAction(action)
        }
    }

    private fun startLegacyUpdate(sessionId: String) = scope.launch {
        LogUtils.log("Trying to get last uploaded action. serverId = $sessionId", ActionUploadService::class)
        when (val initialResult = firebaseClient.getSessionLastUploadedAction(sessionId)) {
            is Success -> {
                LogUtils.log("Last uploaded action got. order = ${initialResult.data}", ActionUploadService::class)
                val db = actionManager.getActionDb() ?: return@launch
                // -1 means the server has no uploaded action. For example, a server order of 7
                // marks local actions up to 7 as uploaded and those after 7 as not uploaded.
                val uploadDoneTill = initialResult.data?.order ?: -1
                if (uploadDoneTill > -1) {
                    db.updateActionsUploadedTill(boardId, uploadDoneTill)
                }
                db.updateActionsNotUploadedAfter(boardId, uploadDoneTill)
                startBufferedUpload()
            }

            is Failure -> {
                // On this branch startBufferedUpload is not called, so bufferedUploadStarted stays
                // false.
                LogUtils.log(
                    "Failed to get last uploaded action order. serverId = $sessionId msg = ${initialResult.error}",
                    ActionUploadService::class
                )
            }
        }
    }

    private fun startBufferedUpload() = scope.launch {
        val db = actionManager.getActionDb() ?: return@launch
        LogUtils.log("Starting buffered upload", ActionUploadService::class)
        val actions = db.getNotUploadedActions(boardId, bufferLimit + 1)
        // The flags are set before the rows are enqueued, because enqueueAction returns early
        // while they are unset.
        bufferedUploadStarted = true
        needLocalDbFetch = false
        actions.forEach {
            val action = it.toAction()
            enqueueAction(action)
        }
    }

    private suspend fun enqueueAction(action: Action) {
        if (!bufferedUploadStarted || needLocalDbFetch)
            return
        // Buffer is full: the rest is fetched from the local db once the queue drains
        if (actionsQueue.size == bufferLimit) {
            needLocalDbFetch = true
            return
        }
        if (isValidAction(action)) {
            actionsQueue.add(action)
            if (action is DrawingActionUrlImage) {
                enqueueImageFile(action)
            }
            // A queue of size one means nothing was in flight, so the upload starts here. For a
            // larger queue, the callback of the current upload sends the next one.
            if (actionsQueue.size == 1) {
                uploadNext()
            }
        }
    }

    /**
     * A URL is reused from the targeted existing action when that action has the same file name
     * and already has a URL. Otherwise the file is queued for upload. drawingId!! throws if
     * targetId is set but drawingId is null.
     */
    private fun enqueueImageFile(imageAction: DrawingActionUrlImage) {
        if (imageAction.imageUrl != null)
            return
        if (imageAction.targetId != null) {
            (actionManager.getAction(imageAction.drawingId!!, imageAction.targetId!!) as? DrawingActionUrlImage)?.also {
                if (it.imageFileName == imageAction.imageFileName && it.imageUrl != null) {
                    imageAction.imageUrl = it.imageUrl
                    return
                }
            }
        }

        fileUploadService.enqueueUpload(imageAction)
    }

    private suspend fun uploadNext() {
        if (actionsQueue.isEmpty()) {
            if (needLocalDbFetch) {
                startBufferedUpload()
            }
            return
        }
        val first = actionsQueue.first()
        // For example, with lastUploadedOrder 12, a head with order 10 is sent as 13. order!!
        // throws on an action without an order.
        if (first.order!! < lastUploadedOrder + 1)
            first.order = lastUploadedOrder + 1

        if (first is DrawingActionUrlImage) {
            sendImageAction(first)
        } else {
            val dto = first.toActionDto()
            firebaseClient.sendAction(sessionId, dto, uploadedCallback)
        }
    }

    private suspend fun sendImageAction(actionImage: DrawingActionUrlImage) {
        if (actionImage.imageUrl != null) {
            val dto = actionImage.toActionDto()
            firebaseClient.sendAction(sessionId, dto, uploadedCallback)
        } else {
            // This suspends until the file upload finishes, which frees the single thread for
            // other queue work in the meantime.
            val result = fileUploadService.waitForUpload(actionImage)
            when (result) {
                is UiResponse.Failure -> {
                    // The failed image action is dropped rather than retried, and the upload moves
                    // on to the next one.
                    listener.onError(result.errorStringRes)
                    actionsQueue.removeFirstIf { it.id == actionImage.id }
                    uploadNext()
                }
                is UiResponse.Success -> {
                    val dto = actionImage.toActionDto()
                    firebaseClient.sendAction(sessionId, dto, uploadedCallback)
                }
            }
        }
    }

    /**
     * Firebase may invoke these callbacks on another thread, so each one relaunches on scope to
     * keep queue changes on the service thread.
     */
    private val uploadedCallback = object : FirebaseClient.ActionTransactionCallback {
        override fun onCommitted(action: ActionDto) {
            scope.launch {
                onActionUploaded(action.toAction())
                if (started.get())
                    uploadNext()
            }
        }

        override fun onError(actionId: String, exception: DatabaseException) {
            LogUtils.logException(exception)
            scope.launch {
                onUploadActionFailed(actionId)
                if (started.get())
                    uploadNext()
            }
        }
    }

    private fun onUploadActionFailed(actionId: String) {
        // The failed action is removed only if it is at the head of the queue, and it is not
        // retried.
        actionsQueue.removeFirstIf{ it.id == actionId }
    }

    /**
     * Actions that fail this check are dropped by enqueueAction without any report.
     */
    private fun isValidAction(action: Action): Boolean = when (action) {
        is DrawingActionUrlImage -> (action.imageUrl != null || action.imageFileName != null)
        is DrawingActionGraph -> (action.graph != null)
        else -> true
    }

    /**
     * The queue head is matched by id. If the server gave it a different order, the rest of the
     * queue is renumbered consecutively after it. For example, with an uploaded order of 20,
     * queued orders 18 and 19 become 21 and 22. lastUploadedOrder is updated even when no head
     * matches.
     */
    private fun onActionUploaded(uploadedAction: Action) {
        uploadedAction.drawingId = boardId
        val aheadInQueue = actionsQueue.removeFirstIf { it.id == uploadedAction.id }
        aheadInQueue?.also { aheadAction ->
            if (aheadAction.order != uploadedAction.order) {
                var order = uploadedAction.order!! + 1
                actionsQueue.forEach { action ->
                    if (action.order != order) {
                        action.order = order
                    }
                    order++
                }
            }

            aheadAction.order = uploadedAction.order
            aheadAction.createdTime = uploadedAction.createdTime
            ActionManager.insertAction(action = aheadAction, uploaded = true)
            listener.onUploaded(aheadAction)
        }

        lastUploadedOrder = uploadedAction.order!!
    }

    /**
     * onUploaded fires once for each committed action. onError receives the string resource of a
     * failed file upload, which may be null.
     */
    interface Listener {
        fun onUploaded(action: Action)
        fun onError(@StringRes resId: Int?)
    }
}
