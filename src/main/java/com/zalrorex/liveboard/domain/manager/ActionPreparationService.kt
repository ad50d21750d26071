/*
 * Keeps a queue of image actions that still lack a local file and drains it on one coroutine
 * launched in the given scope. execute loads the board's stored file-less image actions from the
 * open Room database and starts draining. prepareAction adds a single action, but starts draining
 * only once execute has run. For each action the worker either downloads the image URL or decodes
 * a graph rendered to Base64 into a file. It then writes the file name back into the action,
 * stores the action again through ActionManager and runs the matching notifier.
 */
package com.zalrorex.liveboard.domain.manager

import android.app.Application
import android.util.Base64
import android.util.Base64InputStream
import com.zalrorex.liveboard.actions.DrawingAction
import com.zalrorex.liveboard.actions.DrawingActionGraph
import com.zalrorex.liveboard.actions.DrawingActionImage
import com.zalrorex.liveboard.actions.DrawingActionUrlImage
import com.zalrorex.liveboard.domain.converters.toAction
import com.zalrorex.liveboard.network.rest.client.StorageClient
import com.zalrorex.liveboard.persistence.room.Database
import com.zalrorex.liveboard.services.GraphToImageService
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Prepares a board's image actions that have no local file yet: a URL image is downloaded, a graph
 * is drawn into an image. The actions of the page given to [resetPagePriority] go first. Each
 * prepared action is stored again with its file and handed to [listener] on the main thread.
 */
class ActionPreparationService(
    private val application: Application,
    val boardId: Long,
    private val scope: CoroutineScope
) {
    interface Listener {
        fun onActionPrepared(action: DrawingAction)
    }

    var listener: Listener? = null
    /**
     * Set by execute and never cleared; until then prepareAction only queues.
     */
    var started = false
        private set

    /**
     * Touched both by callers and by the worker coroutine, so every read and write happens inside
     * synchronized(pending).
     */
    private val pending = ArrayList<DrawingActionImage>()
    /**
     * Read by the worker each time it picks an action, so a change takes effect from the next
     * action on.
     */
    private var priorityPage: Int? = null
    /**
     * The draining coroutine. It ends as soon as the queue is empty, and a later startWorker
     * launches a new one.
     */
    private var worker: Job? = null

    /** Queues the board's stored image actions that have no file and starts preparing them. */
    fun execute() {
        started = true
        // With no open database nothing is queued, but started has already become true.
        val dao = Database.currentOpenDb?.actionDao() ?: return
        val actions = dao.getActionsByType(boardId, *DrawingActionImage.subClassTypes)
            .map { it.toAction() }
            .filterIsInstance<DrawingActionImage>()
            .filter { it.imageFileName == null }
        synchronized(pending) { pending.addAll(actions) }
        startWorker()
    }

    fun prepareAction(action: DrawingActionImage) {
        synchronized(pending) { pending.add(action) }
        if (started) startWorker()
    }

    fun resetPagePriority(pageNumber: Int) {
        priorityPage = pageNumber
    }

    private fun startWorker() {
        // Allows at most one active worker per service; actions added while it runs are picked up
        // by the running loop.
        if (worker?.isActive == true) return
        worker = scope.launch {
            while (true) {
                val next = synchronized(pending) {
                    // Example: with pending [A(page 1), B(page 3), C(page 3)] and priorityPage 3,
                    // the order is B, then C, then A.
                    val action = pending.firstOrNull { it.pageNumber == priorityPage } ?: pending.firstOrNull()
                    action?.also { pending.remove(it) }
                } ?: break
                prepare(next)
            }
        }
    }

    private suspend fun prepare(action: DrawingActionImage) {
        // Another image type, a missing URL or graph, or a failed download or render gives null.
        // The action has already left the queue, so it is not retried.
        val file = when (action) {
            is DrawingActionGraph -> graphImage(action)
            is DrawingActionUrlImage -> downloadImage(action)
            else -> null
        } ?: return
        // The file name, the file and the cleared temporary drawable are set together under the
        // action's lock.
        synchronized(action) {
            action.imageFileName = file.name
            action.imageFile = file
            action.tempImageDrawable = null
        }
        withContext(Dispatchers.IO) {
            // Keeps the stored uploaded flag. When the row or the database is missing, the action
            // is stored as uploaded.
            val uploaded = Database.currentOpenDb?.actionDao()?.getAction(boardId, action.id!!)?.uploaded ?: true
            ActionManager.insertAction(action, uploaded)
        }
        when (action) {
            is DrawingActionGraph -> PrepareGraphActionNotifier(this, action)()
            is DrawingActionUrlImage -> UpdateNullPathImageNotifier(this, action)()
        }
    }

    private suspend fun downloadImage(action: DrawingActionUrlImage): File? {
        val url = action.imageUrl ?: return null
        val outFile = FileManager.getInstance(application).getImageAction(boardId, action.id!!)
        val result = StorageClient().downloadImage(url, outFile)
        // Any result other than a Success whose data is a File gives null.
        return (result as? com.zalrorex.liveboard.network.rest.Success<*, *>)?.data as? File
    }

    private suspend fun graphImage(action: DrawingActionGraph): File? {
        val graph = action.graph ?: return null
        val result = GraphToImageService.getInstance(application).convertGraphToBase64Image(graph)
        val image = (result as? com.zalrorex.liveboard.services.Success<GraphToImageService.ImageData>)?.data ?: return null
        return withContext(Dispatchers.IO) {
            // The Base64 text is decoded as a stream handed to FileManager, stored under the
            // action's id with the render's MIME type; use closes the stream afterwards.
            Base64InputStream(ByteArrayInputStream(image.base64Image.toByteArray()), Base64.DEFAULT).use {
                FileManager.getInstance(application)
                    .storeGraphActionImageFile(it, boardId, action.id!!, image.mimeType)
            }
        }
    }
}
