/*
 * Downloads a recording's file into the account's videos directory as a started Android service,
 * reporting progress and outcome through LocalPostManager. Each download request arriving in
 * onStartCommand bumps a counter and launches a coroutine on an IO scope. The coroutine looks up
 * the recording, fetches its file URI, streams the file through StorageClient and stores the local
 * file name. Each return path of that coroutine posts one end result on the main thread, which
 * lowers the counter and stops the service at zero. DownloadTask.cancel flags the task and cancels
 * its download job, and the coroutine checks for this between steps.
 */
package com.zalrorex.liveboard.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.domain.manager.RecordingManager
import com.zalrorex.liveboard.domain.manager.UiResponse
import com.zalrorex.liveboard.network.rest.Failure
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.util.LogUtils
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class DownloadRecordingService : Service() {

    private val scope = CoroutineScope(Dispatchers.IO)

    private lateinit var localPostManager: LocalPostManager

    // Downloads started and not yet ended; touched only on the main thread.
    private var activeDownloads = 0

    /**
     * The LocalPostManager instance is fetched once here and shared by the download coroutines and
     * every post helper.
     */
    override fun onCreate() = super.onCreate().also {
        localPostManager = LocalPostManager.getInstance(this)
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if(intent != null && intent.action == ACTION_DOWNLOAD) {
            // A missing extra yields recording id 0, which still starts a download attempt.
            val recordingId = intent.getLongExtra(EXTRA_RECORDING_ID, 0)
            activeDownloads++
            startRecordingDownload(recordingId)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Cancelling the scope stops in-flight downloads and any post helpers not yet run.
     */
    override fun onDestroy() = super.onDestroy().also {
        scope.cancel()
    }


    private fun startRecordingDownload(recordingId: Long) = scope.launch {
        LogUtils.log("Starting recording download. id: $recordingId", DownloadRecordingService::class)
        val task = DownloadTask()
        task.postStart()

        val recordingManager = RecordingManager(this@DownloadRecordingService)
        val recording = recordingManager.getRecording(recordingId)
        // The lookup suspends, so the task may have been canceled meanwhile; checking here skips
        // the network calls.
        if(task.canceled) {
            task.postCanceled()
            return@launch
        }
        if(recording == null || recording.serverId == null) {
            LogUtils.log("Recording serverId not found", DownloadRecordingService::class)
            task.postFailed()
            return@launch
        }
        val uiResponse = recordingManager.getRecordingFileUri(recordingId)
        if(task.canceled) {
            task.postCanceled()
            return@launch
        }
        if(uiResponse !is UiResponse.Success<*>) {
            LogUtils.log("Get url failed", DownloadRecordingService::class)
            task.postFailed()
            return@launch
        }
        // The success payload is cast to Uri without a check.
        val fileUrl = uiResponse.data as Uri

        // A random UUID keeps names unique; with a null extension the name just ends in a dot,
        // such as "<uuid>.".
        val destFileName = "${UUID.randomUUID()}.${recording.fileExtension?: ""}"
        val destFile = File(FileManager.getInstance(this@DownloadRecordingService).getAccountDir(FileManager.AccountFilesDir.VIDEOS), destFileName)

        // The async job runs in the service scope, not as a child of this coroutine, so cancelling
        // it leaves this coroutine running to report the cancellation.
        val downloadJob = scope.async {
            com.zalrorex.liveboard.network.rest.client.StorageClient().downloadVideo(fileUrl.toString(), destFile, object : com.zalrorex.liveboard.network.rest.client.StorageClient.ProgressListener{
                override fun onProgressUpdated(bytesRead: Long, contentLength: Long) {
                    task.done = bytesRead.toInt()
                    task.from = contentLength.toInt()
                    localPostManager.post(task)
                }
            })
        }
        // Storing the job lets a later DownloadTask.cancel stop the transfer itself.
        task.uploadFileJob = downloadJob
        if(downloadJob.isCancelled) {
            task.postCanceled()
            return@launch
        }

        // join returns normally even when the job was cancelled, unlike await, which would throw;
        // so cancellation is tested before await is called.
        downloadJob.join()

        if(downloadJob.isCancelled) {
            task.postCanceled()
            return@launch
        }

        val result = downloadJob.await()
        if(result is Failure) {
            LogUtils.log("Download file failed. ${result.error}", DownloadRecordingService::class)
            task.postFailed()
            return@launch
        }
        // Any result that is not Failure is treated as Success carrying a File.
        val downloadedFile = (result as Success<Any?, Any?>).data as File
        recordingManager.updateLocalFileName(recordingId, downloadedFile.name)
        task.postSuccess(downloadedFile)
    }

    /**
     * Each post helper runs on the main dispatcher, which keeps activeDownloads on one thread; the
     * result values set are 0 start, 1 success, 2 failed and 4 canceled.
     */
    private fun DownloadTask.postStart() = scope.launch(Dispatchers.Main) {
        result = 0
        localPostManager.postStart(this@postStart)
    }

    private fun DownloadTask.postCanceled() = scope.launch(Dispatchers.Main) {
        LogUtils.log("postCanceled", DownloadRecordingService::class)
        result = 4
        localPostManager.postEnd(this@postCanceled)
        // The service stops only once no other download is still running, since onDestroy
        // cancels them.
        if(--activeDownloads == 0) stopSelf()
    }

    private fun DownloadTask.postFailed() = scope.launch(Dispatchers.Main) {
        result = 2
        localPostManager.postEnd(this@postFailed)
        if(--activeDownloads == 0) stopSelf()
    }

    private fun DownloadTask.postSuccess(file: File) = scope.launch(Dispatchers.Main) {
        LogUtils.log("postSuccess. ", DownloadRecordingService::class)
        data = file
        result = 1
        localPostManager.postEnd(this@postSuccess)
        if(--activeDownloads == 0) stopSelf()
    }

    class DownloadTask: LocalPostManager.Task(1) {
        var canceled: Boolean = false
            private set
        // Bytes downloaded so far
        var done: Int = 0
        // Total bytes to download
        var from: Int = 0
        var uploadFileJob: Job? = null

        /**
         * The flag covers steps before the job exists; cancelling the job covers the transfer
         * itself.
         */
        fun cancel() {
            canceled = true
            uploadFileJob?.cancel()
        }
    }

    companion object {
        private const val EXTRA_RECORDING_ID = "extra.recording_id"
        private const val ACTION_DOWNLOAD = "action.download"

        /**
         * Callers start downloads through this helper so the action and extra keys match what
         * onStartCommand checks.
         */
        fun startDownload(context: Context, recordingId: Long) {
            val serviceIntent = Intent(context, DownloadRecordingService::class.java)
            serviceIntent.action = ACTION_DOWNLOAD
            serviceIntent.putExtra(EXTRA_RECORDING_ID, recordingId)
            context.startService(serviceIntent)
        }
    }
}
