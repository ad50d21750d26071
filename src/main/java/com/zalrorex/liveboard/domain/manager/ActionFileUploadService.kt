package com.zalrorex.liveboard.domain.manager

import android.app.Application
import android.content.Context

import com.zalrorex.liveboard.actions.DrawingActionUrlImage
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.network.rest.client.StorageClient
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.hasNetworkConnection
import com.zalrorex.liveboard.util.waitForNetworkConnection

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * A service to upload images captured during the session.
 *
 * @property context The context used for network checks.
 * @property sessionId The ID of the current session.
 * @property parentScope The parent coroutine scope used to derive this service's scope.
 * @property actionManager Action Manager that provides upload urls.
 *
 */
class ActionFileUploadService(
    private val context: Context,
    private val sessionId: String,
    private val parentScope: CoroutineScope,
    private val actionManager: ActionManager
) {
    private lateinit var dispatcher: ExecutorCoroutineDispatcher
    private lateinit var scope: CoroutineScope

    private val fileManager = FileManager.getInstance(context)
    private val uploadingImageFiles = mutableListOf<UploadFileJob>()
    private val storageClient = StorageClient()
    var started = AtomicBoolean(false)
        private set

    /**
     * Starts the file upload service.
     */
    @Synchronized
    fun start() {
        if (!started.get()) {
            // One thread runs every coroutine here, so while started the plain list uploadingImageFiles
            // is touched only from that thread and needs no lock.
            dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
            // The scope's Job is a child of the parent's Job, so cancelling the parent scope also
            // cancels the uploads.
            scope = CoroutineScope(
                parentScope.coroutineContext + Job(parentScope.coroutineContext[Job]) + dispatcher
            )
            started.set(true)
            LogUtils.log("Started. sessionId: $sessionId", ActionFileUploadService::class)
        }
    }

    /**
     * Stops the file upload service, cancelling the running upload coroutines
     * and closing the dispatcher.
     */
    @Synchronized
    fun stop() {
        if (started.get()) {
            // The Job here is the service's own, so cancelling it leaves the parent scope and its
            // other coroutines running.
            scope.cancel()
            // Closing frees the thread; start() then creates a fresh dispatcher and scope.
            dispatcher.close()
            uploadingImageFiles.clear()
            started.set(false)
            LogUtils.log("Stopped. sessionId: $sessionId", ActionFileUploadService::class)
        }
    }

    /**
     * Enqueues a captured image for upload and suspends until the upload completes
     * (or fails). The image action's URL is populated in place on success.
     *
     * @param imageAction The image action whose file should be uploaded.
     * @return [UiResponse.Success] if the upload completed and the URL was set
     *     on the action, [UiResponse.Failure] otherwise.
     */
    suspend fun waitForUpload(imageAction: DrawingActionUrlImage): UiResponse<Unit> {
        // Throws IllegalStateException before start() or after stop().
        check(started.get()) { "Service not started call start first." }
        return withContext(dispatcher) {
            // On the single thread, the upload launched here cannot run until await() suspends, so
            // the continuation is set before complete() can be called.
            val job = createUploadJob(imageAction)
            val url = job.await()
            if (url != null) {
                imageAction.imageUrl = url
                UiResponse.Success(Unit)
            } else {
                UiResponse.Failure()
            }
        }
    }

    /**
     * Enqueues the image for upload without waiting for the upload to finish.
     *
     * @param imageAction image taken by user.
     */
    fun enqueueUpload(imageAction: DrawingActionUrlImage) {
        check(started.get()) { "Service not started call start first." }
        // The job is created on the dispatcher thread so the queue is never touched from the
        // caller's thread.
        scope.launch {
            createUploadJob(imageAction)
        }
    }

    private fun createUploadJob(imageAction: DrawingActionUrlImage): UploadFileJob {
        // A second request for the same action id gets the job already queued instead of uploading
        // twice.
        val existing = uploadingImageFiles.firstOrNull { it.imageAction.id == imageAction.id }
        if (existing != null) return existing

        val job = UploadFileJob(imageAction)
        uploadingImageFiles.add(job)
        // The loop starts only when the queue goes from empty to one; otherwise the running loop
        // reaches this job later.
        if (uploadingImageFiles.size == 1) {
            uploadNextFile()
        }
        return job
    }


    /**
     * Uploads the next file in the upload queue to the server.
     *
     * @see uploadFile
     */
    private fun uploadNextFile() {
        scope.launch {
            if (uploadingImageFiles.isEmpty()) {
                return@launch
            }
            // The head stays queued until it succeeds or fails while online, so uploads run
            // strictly one at a time in order.
            val uploadFileJob = uploadingImageFiles[0]
            val imageAction = uploadFileJob.imageAction
            val imageFile = fileManager.getImageAction(
                imageAction.drawingId!!,
                imageAction.imageFileName!!
            )
            val url = uploadFile(sessionId, imageFile)
            if (url == null) {
                if (context.hasNetworkConnection()) {
                    // Upload failed although the network is available.
                    // Don't retry — drop the job and complete it with null
                    // so the awaiting caller surfaces an error.
                    uploadingImageFiles.remove(uploadFileJob)
                    uploadFileJob.complete(null)
                } else {
                    // No network — wait for the next connection event before
                    // retrying.
                    (context.applicationContext as Application).waitForNetworkConnection()
                }
            } else {
                // Removal is by file name, so every queued job with this file name completes with
                // the same URL.
                updateQueue(imageAction.imageFileName!!, url)
            }
            // Each pass schedules the next one, and the chain ends when the queue is empty.
            uploadNextFile()
        }
    }

    /**
     * Uploads a file to the server using image credentials and the storage client.
     *
     * @param sessionId The ID of the current session.
     * @param imageFile The file to be uploaded.
     * @return The URL of the uploaded file without parameters (tokens).
     * @see ActionManager.getImageCredentials
     * @see StorageClient.uploadImageNow
     */
    private suspend fun uploadFile(
        sessionId: String,
        imageFile: File
    ): String? {
        val fileExtension = imageFile.extension

        val getImageCredResult = actionManager.getImageCredentials(sessionId, fileExtension)

        if (getImageCredResult is Failure) return null

        // Any result that is not a Failure is taken as a Success here.
        val imageCredentials = (getImageCredResult as Success).data

        val imageUploadResult = storageClient
            .uploadImageNow(
                imageCredentials.url,
                imageFile
            )

        if (imageUploadResult is Failure) return null

        // The stored URL has its query parameters, such as tokens, removed.
        return ActionManager.getUrlWithoutParameters(imageCredentials.url)
    }

    /**
     * Updates the upload queue after a successful upload by removing
     * the completed job and saving its image URL.
     *
     * @param drawImageFileName The file name of the image just uploaded.
     * @param url The URL of the uploaded image.
     */
    private fun updateQueue(drawImageFileName: String, url: String) {
        val entries = uploadingImageFiles.iterator()
        while (entries.hasNext()) {
            val uploadingImageFile = entries.next()
            if (uploadingImageFile.imageAction.imageFileName == drawImageFileName) {
                entries.remove()
                uploadingImageFile.imageAction.imageUrl = url
                // The action is stored again now that it carries the uploaded URL.
                ActionManager.insertAction(uploadingImageFile.imageAction, false)
                uploadingImageFile.complete(url)
            }
        }
    }

    /**
     * Represents an image upload job in the queue.
     *
     * @property imageAction actions which holds the actual image file.
     */
    class UploadFileJob(val imageAction: DrawingActionUrlImage) {
        private val continuations = mutableListOf<CancellableContinuation<String?>>()

        /**
         * Suspends until this job's upload completes. Resolves with the uploaded
         * image URL, or `null` if the upload failed.
         */
        suspend fun await(): String? = suspendCancellableCoroutine { continuations.add(it) }

        /** Resumes [await] with [imageUrl] (null on failure) unless it was cancelled. */
        fun complete(imageUrl: String?) {
            // Nothing resumes if no one awaited, as with enqueueUpload, or if the waiter was
            // cancelled.
            continuations.filterNot { it.isCancelled }.forEach { it.resumeWith(Result.success(imageUrl)) }
            continuations.clear()
        }
    }
}
