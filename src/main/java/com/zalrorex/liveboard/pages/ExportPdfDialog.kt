/*
 * Shows a non-cancelable progress dialog that mirrors a PdfConverterService task and hands the
 * finished file to a Listener. onStart binds to the service, and the connection registers taskObs
 * with this dialog as owner. onStop unbinds, so updates arrive only while the dialog is started.
 * Observed updates for task 1 drive the progress bar and status text, or end the dialog by
 * delivering the File, showing an error toast or simply dismissing. The negative button asks the
 * service to cancel, and the progress bar's max and value survive recreation through the saved
 * state.
 */
package com.zalrorex.liveboard.pages

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.PdfConverterService
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.showToast
import java.io.File

class ExportPdfDialog : DialogFragment() {

    /**
     * Resolved in onAttach from the parent fragment, or else the host context, and cleared in
     * onDetach so a late result is dropped rather than delivered.
     */
    private var listener: Listener? = null
    /**
     * Non-null only between connection and disconnection; the cancel button treats null as nothing
     * to cancel.
     */
    private var pdfConverterService: PdfConverterService? = null

    private lateinit var negativeButton: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var progressStatus: TextView

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Any binder that is not a LocaleBinder makes this cast throw ClassCastException.
            pdfConverterService = (service as PdfConverterService.LocaleBinder).getService()
            pdfConverterService!!.addObserver(this@ExportPdfDialog, taskObs)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // An unexpected disconnection closes the dialog, since no further updates can arrive.
            pdfConverterService = null
            dismiss()
        }
    }

    private val taskObs = Observer<PdfConverterService.Task> {
        // Updates for any task other than 1 are ignored.
        if (it.task != 1) return@Observer
        when (it.result) {
            0 -> {
                // Example: done = 3 and from = 10 give a bar with max 10 at progress 3, and a
                // status string formatted with 3 and 10.
                progressBar.max = it.from
                progressBar.progress = it.done
                val text =
                    resources.getString(R.string.import_pdf_dialog_processed, it.done, it.from)
                progressStatus.text = text
            }
            1 -> {
                // The payload is cast to File, so any other data type throws here.
                listener?.onPdfCreated(it.data as File)
                dismiss()
            }
            2 -> {
                // The toast is shown only when an error resource is present; the dialog closes
                // either way.
                it.errorMsgRes?.let { errorMsgRes ->
                    showToast(errorMsgRes, true)
                }
                dismiss()
            }
            4 -> {
                dismiss()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment that does not implement Listener fails the cast; without a parent, the
        // host context must implement it.
        listener = if (parentFragment != null) {
            parentFragment as Listener?
        } else {
            context as Listener
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(requireContext())
        val view = inflater.inflate(R.layout.dialog_export_pdf, null)

        bindView(view)
        initListeners()

        // Blocks back-press dismissal, so the dialog closes only through the cancel button or a
        // service update.
        isCancelable = false

        // Restores the bar's max and progress; the status text is not saved and is not restored.
        savedInstanceState?.let { inState ->
            progressBar.max = inState.getInt(STATE_MAX)
            progressBar.progress = inState.getInt(STATE_PRECESSED)
        }

        return AlertDialog.Builder(requireContext())
            .setView(view)
            .create()
    }

    private fun bindView(view: View) {
        negativeButton = view.findViewById(R.id.buttonNegative)
        progressBar = view.findViewById(R.id.progressBar)
        progressStatus = view.findViewById(R.id.progressStatus)
    }

    private fun initListeners() {
        negativeButton.setOnClickListener {
            // When cancel() returns true the dialog stays open, showing this text until a later
            // update dismisses it.
            progressStatus.setText(R.string.canceling)
            if (pdfConverterService == null || !pdfConverterService!!.cancel()) dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        LogUtils.log("onStart", ExportPdfDialog::class)
        // Binds on every start; BIND_AUTO_CREATE creates the service if it is not already running.
        context?.bindService(
            Intent(context, PdfConverterService::class.java), serviceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        LogUtils.log("onSaveInstanceState", ExportPdfDialog::class)

        outState.putInt(STATE_MAX, progressBar.max)
        outState.putInt(STATE_PRECESSED, progressBar.progress)
    }

    override fun onStop() {
        super.onStop()
        LogUtils.log("onStop", ExportPdfDialog::class)
        // Pairs with the bind in onStart, so each start and stop cycle holds exactly one binding.
        context?.unbindService(serviceConnection)
    }

    override fun onDetach() {
        listener = null
        LogUtils.log("onDetach", ExportPdfDialog::class)
        super.onDetach()
    }

    interface Listener {
        fun onPdfCreated(file: File)
    }

    companion object {
        fun newInstance(): ExportPdfDialog {
            return ExportPdfDialog()
        }

        private const val STATE_MAX = "state.max"
        private const val STATE_PRECESSED = "state.precessed"
    }
}
