/*
 * Exports a stored recording after looking it up by id and checking write permission. If the video
 * file is already on the device, it is handed to exportRecordingLocally. Otherwise the recording's
 * URI is fetched and DownloadManager queues a download into the public Downloads folder.
 */
package com.zalrorex.liveboard.domain.manager

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.os.Build
import android.os.Environment
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.permission.hasPermission
import java.io.File

internal suspend fun RecordingManager.exportRecordingBody(id: Long): UiResponse<Any?> {

    LogUtils.log("Trying to export recording. id: $id", RecordingManager::class.java)
    val recording = getRecording(id)
        ?: return UiResponse.Failure(R.string.error_recording_not_found)
    val isOlderThanAndroid12 = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
    // The permission only matters below Android 12; on S and later this check never blocks.
    val writeAccessDeniedError = context.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).not() && isOlderThanAndroid12
    if (writeAccessDeniedError) {
        LogUtils.logException(SecurityException("Write to external storage Accesses denied"))
        return UiResponse.Failure()
    }

    recording.localFileName?.let {
        val file = File(
            FileManager.getInstance(context).getAccountDir(FileManager.AccountFilesDir.VIDEOS),
            it
        )
        if (file.exists())
            return exportRecordingLocally(file, recording.name)
    }

    // Reached when there is no local file name or the file is missing; any non-Success response is
    // returned unchanged.
    val uri = getRecordingFileUri(recording.id)
        .let {
            if (it is UiResponse.Success) it.data
            else return it
        }

    // A null extension falls back to mp4, e.g. name "Demo" becomes "Demo.mp4".
    val name = "${recording.name}.${recording.fileExtension ?: "mp4"}"

    val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    val downloadRequest = DownloadManager
        .Request(uri)
        .setAllowedNetworkTypes(
            DownloadManager.Request.NETWORK_WIFI
                    or DownloadManager.Request.NETWORK_MOBILE
        )
        .setTitle(recording.name)
        .setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS,
            name
        )
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

    downloadManager.enqueue(downloadRequest)

    // Success here means the download was enqueued, not that it finished.
    return UiResponse.Success(false)
}
