/*
 * Asks the user to confirm stopping a recording and reports the choice to a host that implements
 * Listener. newInstance stores two flags in the arguments bundle, onCreate reads them back, and
 * onCreateDialog uses them to choose the text. The Yes button reports a stop together with the
 * exit flag. The cancel button, back press or outside touch asks to resume, but only when the
 * resume flag is set.
 */
package com.zalrorex.liveboard.pages

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.zalrorex.liveboard.R

class StopRecordingDialog : DialogFragment() {

    interface Listener {
        fun onStopRecording(exitPage: Boolean)
        fun onResumeRecording()
    }

    private var listener: Listener? = null

    private var exitDrawing = false
    private var resumeRecording = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment is preferred over the activity. A ClassCastException is thrown if
        // the chosen host does not implement Listener.
        listener = (parentFragment ?: context) as Listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The flags come from the arguments bundle, so they are restored when the dialog is
        // recreated. requireArguments throws if the dialog was built without newInstance.
        val args = requireArguments()
        exitDrawing = args.getBoolean(ARG_EXIT_DRAWING)
        resumeRecording = args.getBoolean(ARG_RESUME_RECORDING)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(context!!)
                .setPositiveButton(R.string.yes) { _, _ ->
                    listener?.onStopRecording(exitDrawing)
                }
                .setNegativeButton(R.string.cancel) { _, _ ->
                    if (resumeRecording) {
                        listener?.onResumeRecording()
                    }
                }

        // With exitDrawing true the dialog shows a title and the exit message. With false it shows
        // only the plain message and no title.
        if (exitDrawing) {
            builder.setTitle(R.string.stop_recording_dialog_title_in_process)
            builder.setMessage(R.string.stop_recording_dialog_title_msg_exit)

        } else {
            builder.setMessage(R.string.stop_recording_dialog_msg)
        }

        return builder.create()
    }

    /**
     * A back press or outside touch is a cancel rather than a button click, so the negative
     * button's resume rule is repeated here.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)

        if (resumeRecording) {
            listener?.onResumeRecording()
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    companion object {

        private const val ARG_EXIT_DRAWING = "arg.exit_drawing"
        private const val ARG_RESUME_RECORDING = "arg.resume_recording"

        fun newInstance(exitDrawing: Boolean, resumeRecording: Boolean): StopRecordingDialog {

            val dialog = StopRecordingDialog()

            val args = Bundle()
            args.putBoolean(ARG_EXIT_DRAWING, exitDrawing)
            args.putBoolean(ARG_RESUME_RECORDING, resumeRecording)
            dialog.arguments = args

            return dialog
        }
    }
}
