/*
 * Runs uploads of screen recordings as a queue of tasks inside a started service, one upload at a
 * time. Start intents from the companion helpers reach onStartCommand. It queues a Task keyed by
 * recording id and starts it at once only if no other task is counted. An upload moves through
 * loading the recording, marking it uploading, getting an upload URL, checking the local file,
 * sending it with StorageClient and reporting completion, with checkAndStopUploading ending the
 * task after any step on cancel or failure. Each ended task releases the start id that created it
 * and calls startNextTask, and a foreground notification stays up while tasks remain.
 */
package com.zalrorex.liveboard.services

import com.zalrorex.liveboard.services.ServiceUtil.startForegroundService
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.TaskExecutor
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.domain.manager.RecordingManager
import com.zalrorex.liveboard.domain.manager.UiResponse
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.client.StorageClient
import com.zalrorex.liveboard.notification.NotificationHelper
import com.zalrorex.liveboard.persistence.room.entity.RecordingEntity
import com.zalrorex.liveboard.persistence.room.entity.RecordingType
import com.zalrorex.liveboard.persistence.room.entity.UploadState
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.getMediaFileMimeType
import com.zalrorex.liveboard.util.showToast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UploadRecordingService: Service() {

    /**
     * Holds the upload tasks and provides the coroutine scope every upload step runs in; bound
     * clients see the same tasks through getTasks and addObserver.
     */
    lateinit private var taskExecutor: TaskExecutor<Task>
    private lateinit var notificationHelper: NotificationHelper
    /**
     * Set by the startOrUpdateForeground calls, so stopForeground only acts after one of them has
     * run.
     */
    private var isInForeground = false
    /**
     * Start id of the latest request that created no task, either a duplicate upload or a cancel
     * while tasks remain; only the newest is kept, and startNextTask releases it once nothing is
     * left to start.
     */
    private var skippedStartId: Int? = null

    companion object{
        private const val ACTION_RESTART_RECORDINGS_UPLOAD = "action.restart_recordings_upload"
        private const val ACTION_START_RECORDING_UPLOAD = "action.start_recording_upload"
        const val ACTION_CANCEL_UPLOADS = "action.cancel_uploads"

        private const val EXTRA_RECORDING_ID = "extra.recording_id"

        private const val NOTIFICATION_ID_UPLOAD_SERVICE = 1

        const val TASK_UPLOAD_RECORDING = 0

        /**
         * Each helper sends a plain startService intent, and only its action decides the branch
         * taken in onStartCommand.
         */
        fun startUploading(context: Context, recordingId: Long) {
            Intent(context, UploadRecordingService::class.java).apply {
                action = ACTION_START_RECORDING_UPLOAD
                putExtra(EXTRA_RECORDING_ID, recordingId)
            }.also { context.startService(it) }
        }

        fun restartUploads(context: Context) {
            Intent(context, UploadRecordingService::class.java).apply {
                action = ACTION_RESTART_RECORDINGS_UPLOAD
            }.also { context.startService(it) }
        }

        fun cancelUpload(context: Context) {
            Intent(context, UploadRecordingService::class.java).apply {
                action = ACTION_CANCEL_UPLOADS
            }.also { context.startService(it) }
        }
    }

    override fun onCreate() {
        super.onCreate()
        taskExecutor = object : TaskExecutor<Task>(application){
            override fun onClear() {
            }
        }
        notificationHelper = NotificationHelper(application as LiveBoardApplication, "liveboard.call_channel")
    }

    override fun onBind(intent: Intent?): LocaleBinder = LocaleBinder()


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when(intent?.action) {
            ACTION_START_RECORDING_UPLOAD -> {
                // A missing extra yields id 0, which is then handled like any other id.
                val recordingId = intent.getLongExtra(EXTRA_RECORDING_ID, 0)
                val uploadTask = taskExecutor.getTasks().find { it.task == TASK_UPLOAD_RECORDING && (it.targetId == recordingId) }
                // A duplicate request for a recording that is already queued does nothing; its
                // start id is released once the queue is empty.
                if(uploadTask != null) skippedStartId = startId
                else {
                    val task = Task(recordingId, startId)
                    taskExecutor.postStart(task)
                    startOrUpdateForeground()
                    // The new task starts here only when it is the sole task counted; otherwise it
                    // waits until earlier tasks end and startNextTask reaches it.
                    if(taskExecutor.tasksCount() == 1) startUploadRecording(task)
                }
            }
            ACTION_RESTART_RECORDINGS_UPLOAD -> restartPendingUploads(startId)
            ACTION_CANCEL_UPLOADS -> {
                cancelUploads()
                // With nothing queued the cancel request is answered at once; otherwise the
                // canceled tasks still have to end, so its id waits in skippedStartId.
                // stopSelf(startId) stops the service only if startId is the latest one, so later
                // requests keep it running.
                if(taskExecutor.tasksCount() == 0) stopSelf(startId) else skippedStartId = startId
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the executor's scope stops any upload coroutine still running in it.
        taskExecutor.cancel()
    }

    /**
     * Each recording found is re-requested through startUploading, so it passes the duplicate
     * check in onStartCommand and gets its own start id.
     */
    private fun restartPendingUploads(startId: Int) = taskExecutor.launch(Dispatchers.IO) {
        val uploadingRecordings = RecordingManager(this@UploadRecordingService).getUploadingRecordings()
        // With no list there is nothing to restart, so this request ends at once.
        if(uploadingRecordings == null) stopSelf(startId)
        else {
            uploadingRecordings.forEach { recordingEntity ->
                if(recordingEntity.type == RecordingType.SCREEN_RECORDING) {
                    if(taskExecutor.getTasks().find { it.targetId == recordingEntity.id } == null) startUploading(this@UploadRecordingService, recordingEntity.id)
                }
            }
            // This request's own id is released once its intents are sent; the new requests keep
            // the service alive.
            stopSelf(startId)
        }
    }

    /**
     * A check follows every step, so a cancel made between steps is seen before the next network
     * call, and any non-success response ends the task with NOT_UPLOADED.
     */
    private fun startUploadRecording(uploadTask: Task) = taskExecutor.launch(Dispatchers.IO) {
        LogUtils.log("Starting upload recording", UploadRecordingService::class)
        val recordingManager = RecordingManager(this@UploadRecordingService)
        val recording = recordingManager.getRecording(uploadTask.targetId)

        // Only screen recordings are uploaded; an unknown id or another type ends the task with a
        // not-found failure.
        if(recording == null || recording.type != RecordingType.SCREEN_RECORDING) {
            postEnd(uploadTask, UiResponse.Failure(R.string.error_recording_not_found))
            return@launch
        }

        // This check catches a task that was canceled while it waited in the queue, before its
        // state is set to UPLOADING.
        if(checkAndStopUploading(uploadTask, recording, recordingManager, null)) return@launch

        recordingManager.updateRecordingUploadState(recording.id, UploadState.UPLOADING)

        if(checkAndStopUploading(uploadTask, recording, recordingManager, null)) return@launch

        // A recording that already has a server id only needs a new upload URL; otherwise the
        // local recording is sent first and the string in its success is used as the URL.
        val uploadUrl = if(recording.serverId != null){
            val recordingUploadUrl = recordingManager.getRecordingUploadUrl(recording.serverId!!)
            if(checkAndStopUploading(uploadTask, recording, recordingManager, recordingUploadUrl)) return@launch
            (recordingUploadUrl as UiResponse.Success<String>).data
        }else{
            val recordingResponse = recordingManager.sendLocalRecording(recording)
            if(checkAndStopUploading(uploadTask, recording, recordingManager, recordingResponse)) return@launch
            (recordingResponse as UiResponse.Success<String>).data
        }

        val videosDir = FileManager.getInstance(this@UploadRecordingService).getAccountDir(FileManager.AccountFilesDir.VIDEOS)
        val videoFile = File(videosDir, recording.localFileName!!)
        val mimeType = videoFile.getMediaFileMimeType()
        // Turning the file check into a UiResponse lets the same stop path handle it, and a
        // Success here means mimeType is non-empty for the mimeType!! below.
        val videoPathResponse =
            if (!videoFile.exists() || mimeType.isNullOrEmpty()) UiResponse.Failure(R.string.error_file_not_found)
            else UiResponse.Success(Unit)

        if(checkAndStopUploading(uploadTask, recording, recordingManager, videoPathResponse)) return@launch

        val uploadFileJob = async {
            val storageClient = StorageClient()
            storageClient.uploadVideo(uploadUrl, mimeType!!, videoFile, object : StorageClient.ProgressListener {

                override fun onProgressUpdated(uploadedBytes: Long, totalBytes: Long) {
                    val progress = uploadedBytes.toInt()
                    val from = totalBytes.toInt()
                    uploadTask.done = progress
                    uploadTask.from = from
                    if(!uploadTask.canceled) startOrUpdateForeground(progress, from)
                }

            })
        }

        // Stored on the task so Task.cancel can cancel the running upload; after join,
        // checkAndStopUploading sees isCancelled and reports a cancel before the result is read.
        uploadTask.uploadFileJob = uploadFileJob
        uploadFileJob.join()
        // videoPathResponse is already a Success, so at this point only cancellation can end the
        // task.
        if(checkAndStopUploading(uploadTask, recording, recordingManager, videoPathResponse)) return@launch

        val result = uploadFileJob.await()
        // Any Failure from the storage client becomes a connection error; every other result
        // counts as uploaded.
        val response = when(result) {
            is Failure -> UiResponse.Failure(R.string.error_connection_failed)
            else -> UiResponse.Success(Unit)
        }

        if(checkAndStopUploading(uploadTask, recording, recordingManager, response)) return@launch
        val serverResponse = recordingManager.postRecordingUploaded(recording.id)
        if(checkAndStopUploading(uploadTask, recording, recordingManager, serverResponse)) return@launch
        else postEnd(uploadTask, UiResponse.Success(Unit))

    }

    // Ends the task when it was canceled or the given response is not a success; returns true if it was ended.
    private suspend fun checkAndStopUploading(uploadTask: Task, recording: RecordingEntity, recordingManager: RecordingManager, response: UiResponse<*>?): Boolean {

        // Cancellation is checked first, so a task canceled during a step reports a cancel even if
        // that step also failed.
        if(uploadTask.canceled || uploadTask.uploadFileJob?.isCancelled == true) {
            recordingManager.updateRecordingUploadState(recording.id, UploadState.NOT_UPLOADED)
            postCanceled(uploadTask)
            return true
        }

        // A null response means only cancellation is checked, as at the steps that have no
        // response yet.
        if(response != null && response !is UiResponse.Success) {
            recordingManager.updateRecordingUploadState(recording.id, UploadState.NOT_UPLOADED)
            postEnd(uploadTask, response)
            return true
        }

        return false
    }

    /**
     * The end of the task, the stop request and the start of the next task all run on the main
     * thread, as onStartCommand does.
     */
    private suspend fun postCanceled(uploadTask: Task) = withContext(Dispatchers.Main) {
        LogUtils.log("Upload recording canceled", UploadRecordingService::class)
        // The same result value that startNextTask sets on canceled tasks it ends.
        uploadTask.result = 4
        taskExecutor.postEnd(uploadTask)
        // Releases the start id of the request that created this task; the service stops only if
        // that id is the latest.
        stopSelfResult(uploadTask.startId)
        startNextTask()
    }

    private suspend fun postEnd(uploadTask: Task, uiResponse: UiResponse<*>?) = withContext(Dispatchers.Main) {

        when(uiResponse) {
            is UiResponse.Success -> LogUtils.log("Recording uploaded", UploadRecordingService::class)
            is UiResponse.Failure -> {
                uiResponse.errorStringRes?.let {
                    LogUtils.log("Upload recording failed. msg: ${this@UploadRecordingService.getString(it)}", UploadRecordingService::class)

                    // Reaching the upload limit cancels every queued upload instead of showing a
                    // toast.
                    if(it == R.string.error_upload_recording_limit_reached) cancelUploads()
                    else showToast(this@UploadRecordingService, it)
                }
            }
            null -> {}
        }

        // The response goes to postEnd along with the task when present; otherwise the task ends
        // without one.
        uiResponse?.let { taskExecutor.postEnd(uploadTask, it) } ?: taskExecutor.postEnd(uploadTask)
        stopSelfResult(uploadTask.startId)
        startNextTask()
    }

    // Starts the first pending task that isn't canceled; canceled ones are ended on the way.
    private fun startNextTask() {
        val tasks = taskExecutor.getTasks()
        while (tasks.size > 0) {
            val task = tasks[0]
            if(!task.canceled) {
                startOrUpdateForeground()
                startUploadRecording(task)
                return
            }else {
                task.result = 4
                taskExecutor.postEnd(task)
            }
        }

        // Reached when no task is left to start: the notification is removed and the skipped start
        // id, if any, is released.
        stopForeground()
        skippedStartId?.let { stopSelfResult(it) }
    }

    private fun startOrUpdateForeground() {
        isInForeground = true
        // Shows 0 of 0 progress together with the current task count, before the upload has
        // reported any progress.
        val notification = notificationHelper.getUploadRecordingNotification(this, 0, 0, taskExecutor.tasksCount(), false)
        startForegroundService(NOTIFICATION_ID_UPLOAD_SERVICE, notification, ServiceType.DATA_SYNC)
    }

    private fun setForegroundCanceling() {
        // The same notification with the canceling flag set; isInForeground is left as it was.
        val notification = notificationHelper.getUploadRecordingNotification(this, 0, 0, taskExecutor.tasksCount(), true)
        startForegroundService(NOTIFICATION_ID_UPLOAD_SERVICE, notification, ServiceType.DATA_SYNC)
    }

    private fun startOrUpdateForeground(uploaded: Int, from: Int) {
        isInForeground = true
        // uploaded and from are the byte counts that the progress listener converted to Int.
        val notification = notificationHelper.getUploadRecordingNotification(this, uploaded, from, taskExecutor.tasksCount(), false)
        startForegroundService(NOTIFICATION_ID_UPLOAD_SERVICE, notification, ServiceType.DATA_SYNC)
    }

    private fun stopForeground() {
        if(isInForeground) {
            // Passing true also removes the notification.
            stopForeground(true)
            isInForeground = false
        }
    }

    private fun cancelUploads() {
        setForegroundCanceling()
        // Each task is flagged and its running upload job, if any, is cancelled; the running task
        // ends at its next check, and queued ones are ended when startNextTask reaches them.
        taskExecutor.getTasks().forEach { it.cancel() }
    }

    fun getTasks() = taskExecutor.getTasks()

    fun addObserver(lifecycleOwner: LifecycleOwner, observer: Observer<Task>) {
        // 32 is the same value each Task passes to its base class.
        taskExecutor.addObserver(lifecycleOwner, observer, 32)
    }

    inner class LocaleBinder : Binder() {
        /**
         * Hands a bound client the service instance itself, so it can call getTasks and
         * addObserver directly.
         */
        val service: UploadRecordingService get() = this@UploadRecordingService
    }

    class Task(val targetId: Long, val startId: Int): TaskExecutor.Task(TASK_UPLOAD_RECORDING, 32) {

        /**
         * Null until the file transfer starts, so cancel() before then only sets the flag, which
         * the next check picks up.
         */
        var uploadFileJob: Job? = null
        val canceled get() = _canceled
        private var _canceled = false

        /**
         * Last progress from the listener in bytes, kept on the task for code that reads it.
         */
        var done: Int = 0
        var from: Int = 0

        fun cancel() {
            _canceled = true
            uploadFileJob?.cancel()
        }
    }
}
