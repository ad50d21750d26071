/*
 * Shows a non-cancelable dialog while thumbnails are generated for the drawing id in its
 * arguments, then notifies a Listener. onCreateDialog starts a GenerateThumbnailsTask. Its
 * progress callbacks switch to the main dispatcher to update the bar and an "x of y" status.
 * Completion sets isTaskFinished. If the dialog is visible, onPostExecute dismisses and notifies
 * at once. If it is stopped, onStart does this later, with inBackground tracking which case
 * applies.
 */
package com.zalrorex.liveboard.pages

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.CoroutineTask
import com.zalrorex.liveboard.util.PageImageGenerator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GenerateThumbnailsDialog : DialogFragment() {
    private var mListener: Listener? = null
    internal var mProgressBar: ProgressBar? = null
    private var mProgressStatus: TextView? = null
    /**
     * Set when the task completes; onStart reads it to finish a task that ended while the dialog
     * was stopped.
     */
    private var isTaskFinished = false
    /**
     * True between onStop and the next onStart; it decides whether onPostExecute may dismiss
     * immediately.
     */
    private var inBackground = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mListener = if (parentFragment != null) {
            parentFragment as Listener?
        } else {
            context as Listener
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view =
            LayoutInflater.from(context).inflate(R.layout.dialog_generate_thumbnails, null)
        this.mProgressBar = view.findViewById(R.id.progressbar)
        this.mProgressStatus = view.findViewById(R.id.progress_status)
        // Throws if the fragment was created without the arguments bundle that newInstance
        // supplies.
        val argument: Long = requireArguments().getLong(ARG_DRAWING_ID)
        // A new task starts each time onCreateDialog runs, including when the dialog is recreated.
        GenerateThumbnailsTask(argument).execute()
        isCancelable = false
        return AlertDialog.Builder(context)
            .setTitle(R.string.generate_thumbnails_dialog_title)
            .setView(view)
            .setCancelable(false)
            .create()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keeps outside touches from closing the dialog, in addition to isCancelable.
        dialog!!.setCanceledOnTouchOutside(false)
    }

    override fun onStart() {
        super.onStart()
        // A task that finished while stopped is dismissed here and the listener is notified.
        if (isTaskFinished) {
            dismiss()
            mListener?.onThumbnailsGeneratedForShare(requireArguments().getLong(ARG_DRAWING_ID))
        }
        // Cleared after the finished check, so from now on onPostExecute can dismiss directly.
        inBackground = false
    }

    override fun onStop() {
        super.onStop()
        inBackground = true
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    internal inner class GenerateThumbnailsTask(private val drawingId: Long) :
        CoroutineTask<Void, Void?>() {
        var progressCount: Int = 0
        var pageImageGenerator: PageImageGenerator

        init {
            // Runs at construction and requires an attached activity, which holds during
            // onCreateDialog.
            val application = activity!!.application
            pageImageGenerator = PageImageGenerator(application)
        }

        override suspend fun doInBackground(params: Array<out Void>): Void? {
            // Returns without generating anything if the fragment has already detached.
            if (activity == null) return null

            pageImageGenerator.progressListener = (object : PageImageGenerator.ProgressListener {
                override suspend fun onProgressChanged(processed: Int, from: Int) {
                    mProgressBar!!.max = from
                    // Keeps the total so onProgressUpdate can build its status text.
                    progressCount = from
                    // Bar progress and the status text are set on the main dispatcher.
                    withContext(Dispatchers.Main){
                        onProgressUpdate(processed)
                    }
                }
            })
            pageImageGenerator.generateBoardPageThumbnails(drawingId)
            return null
        }

        fun onProgressUpdate(vararg values: Int?) {
            val progress = values[0]
            if (progress != null) {
                mProgressBar!!.progress = progress
            }
            // Example: processed 4 of from 12 sets progress 4 on a bar with max 12 and shows "4 of
            // 12".
            val status = "$progress of $progressCount"
            mProgressStatus!!.text = status
        }

        override fun onPostExecute(result: Void?) {
            // Set before the visibility check, so a stopped dialog still completes in its next
            // onStart.
            isTaskFinished = true
            if (!inBackground) {
                dismiss()
                // Requires the listener to be attached when the task finishes while the dialog is
                // visible.
                mListener!!.onThumbnailsGeneratedForShare(drawingId)
            }
        }
    }

    interface Listener {
        fun onThumbnailsGeneratedForShare(drawingId: Long)
    }

    companion object {

        private const val ARG_DRAWING_ID = "arg.drawing_id"

        /**
         * Stores the id in the arguments, so it survives fragment recreation and is read again in
         * onStart.
         */
        fun newInstance(drawingId: Long): GenerateThumbnailsDialog {
            val args = Bundle()
            args.putLong(ARG_DRAWING_ID, drawingId)
            val fragment = GenerateThumbnailsDialog()
            fragment.arguments = args
            return fragment
        }
    }
}
