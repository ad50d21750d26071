/*
 * Reacts to recorder events for the board fragment. When a recording stops, a dialog asks whether
 * to upload it, starting an upload for that id on yes and logging when it is closed any other way.
 * On failure, a toast or a dialog is shown depending on the reason code, and the recorder UI is
 * reset. State changes are passed straight to the fragment. A detached fragment, which has a null
 * context, makes the stop and failure handlers return without doing anything.
 */
package com.zalrorex.liveboard.pages.fragments

import androidx.appcompat.app.AlertDialog
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.services.RecorderService
import com.zalrorex.liveboard.services.UploadRecordingService
import com.zalrorex.liveboard.services.analytics.MixpanelBoardTrack
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.showToast

internal class BoardFragmentRecorderListener(
    private val boardFragment: BoardFragment,
) : RecorderService.Listener {
    override fun onRecordingStopped(recordingId: Long) {
        LogUtils.log(this, "onRecordingStopped")
        val context = boardFragment.context ?: return
        // The positive click sets this flag, and the dismiss listener reads it to log a close only
        // when yes was not pressed.
        var isClosedWithoutPositiveClick = false
        AlertDialog.Builder(context)
            .setTitle(R.string.upload_recording_dialog_title)
            .setMessage(R.string.upload_recording_dialog_message)
            .setPositiveButton(R.string.yes) { _, _ ->
                AnalyticsUtils.logEvent("upload_recording_ok")
                MixpanelBoardTrack.logUploadRecordingCLick()

                // The click handler runs before the dialog's dismiss, so setting the flag here
                // stops the close event from being logged.
                isClosedWithoutPositiveClick = true
                LogUtils.log(this, "onUpload recording id = $recordingId")
                UploadRecordingService.startUploading(context, recordingId)
            }
            .setNegativeButton(R.string.not_now, null)
            .show()
            .setOnDismissListener { _ ->
                if (!isClosedWithoutPositiveClick) {
                    // This is reached through the negative button, a back press or an outside tap,
                    // since none of these set the flag.
                    MixpanelBoardTrack.logUploadRecordingDialogClose()
                }
            }
    }

    override fun onRecordingFailed(reason: Int) {
        LogUtils.log(this, "onRecordingFailed")
        val context = boardFragment.context ?: return
        // Reason 1 shows a toast and reason 2 shows a dialog, while any other code shows no
        // message at all.
        when (reason) {
            1 -> {
                boardFragment.showToast(R.string.error_failed_to_start_recording)
            }
            2 -> {
                AlertDialog.Builder(context)
                    .setMessage(R.string.error_mic_in_use)
                    .setPositiveButton(R.string.ok, null)
                    .create()
                    .show()
            }
        }
        // This runs for every reason, but not when the context was null, because that case
        // returned earlier.
        boardFragment.setScreenRecorderUIState(1)
    }

    override fun onRecordingStateChanged(state: Int) {
        boardFragment.setScreenRecorderUIState(state)
    }
}
