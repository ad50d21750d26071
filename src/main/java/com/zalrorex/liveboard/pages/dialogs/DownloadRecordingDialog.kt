/*
 * Shows a progress dialog that cannot be cancelled while DownloadRecordingService downloads a
 * recording, then shares the resulting video file or reports an error. onCreate starts the
 * download and subscribes localObserver to LocalPostManager. Each update with task 1 is treated as
 * a DownloadTask and drives the progress bar, the share chooser or dismissal. The latest task is
 * kept so the cancel button can stop it.
 */
package com.zalrorex.liveboard.pages.dialogs

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.services.DownloadRecordingService
import com.zalrorex.liveboard.services.LocalPostManager
import com.zalrorex.liveboard.util.makeVideoShareIntent
import com.zalrorex.liveboard.util.startActivityIfFound
import com.zalrorex.liveboard.util.showToast
import java.io.File

/**
 * A dialog displayed to the user when they request a video share of a recording.
 */
class DownloadRecordingDialog : DialogFragment() {

    /**
     * This stays null until the first update arrives, so the cancel button does nothing before
     * then.
     */
    private var task: DownloadRecordingService.DownloadTask? = null

    private var progressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starting only on first creation avoids a second download when the dialog is recreated
        // from saved state.
        if (savedInstanceState == null) {
            val recordingId = requireArguments().getLong(ARG_RECORDING_ID)
            DownloadRecordingService.startDownload(requireContext(), recordingId)
        }
        // The observer property is initialized during construction, so it is ready here even
        // though it is declared further down.
        LocalPostManager.getInstance(
            requireContext()
        ).addObserver(this, localObserver)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val view = LayoutInflater.from(context)
            .inflate(R.layout.dialog_download_recording, null)
            .also {
                progressBar = it.findViewById(R.id.progressBar)
                it.findViewById<Button>(R.id.cancelButton)
                    .setOnClickListener {
                        task?.let { task ->
                            task.cancel()
                        }
                    }
            }
        // Back presses and outside taps cannot close the dialog; within this class it is closed
        // only from the observer's success or error branches.
        setCancelable(false)
        return AlertDialog.Builder(context).setView(view).create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Later progress updates then hit the null-safe call and are skipped instead of touching a
        // destroyed view.
        progressBar = null
    }

    private val localObserver: Observer<LocalPostManager.Task> = Observer<LocalPostManager.Task> { t ->
        if (t.task == 1) {
            task = t as DownloadRecordingService.DownloadTask
            when (t.result) {
                0 -> {
                    progressBar?.run {
                        // A nonzero from makes the bar determinate, so from 200 and done 50 fill a
                        // quarter of it; a zero from gives no total, so the bar is indeterminate.
                        if (task!!.from != 0) {
                            isIndeterminate = false
                            max = task!!.from
                            setProgress(task!!.done, true)
                        } else {
                            isIndeterminate = true
                        }
                    }
                }
                1 -> {
                    // The finished File is wrapped in a content Uri through the app's FileProvider
                    // authority so another app can read it.
                    val videoUri = FileProvider.getUriForFile(
                        requireContext(),
                        "com.zalrorex.liveboard.fileProvider",
                        t.data as File
                    )
                    shareVideoUri(videoUri)
                    dismiss()
                }
                // Both result codes show the optional message and then close the dialog; any other
                // result code is ignored.
                2, 4 -> {
                    t.errorMsgRes?.let { resId ->
                        showToast(resId)
                    }
                    dismiss()
                }
            }
        }
    }

    private fun shareVideoUri(videoUri: Uri) {
        activity?.let { activity ->
            Intent.createChooser(activity.makeVideoShareIntent(videoUri), "Share File")
                .let { chooserIntent ->
                    if (!startActivityIfFound(chooserIntent, activity)) {
                        showToast(R.string.warning_recording_share_app_not_found, true)
                    }
                }
        }
    }

    companion object {
        private const val ARG_RECORDING_ID = "arg.recording_id"

        /**
         * onCreate reads this id back and uses it only on first creation.
         */
        fun getInstance(recordingId: Long): DownloadRecordingDialog {
            return DownloadRecordingDialog().apply {
                arguments = Bundle().apply {
                    putLong(ARG_RECORDING_ID, recordingId)
                }
            }
        }
    }
}
