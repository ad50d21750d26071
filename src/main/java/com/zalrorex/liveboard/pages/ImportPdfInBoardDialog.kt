/*
 * Shows a progress dialog that cannot be dismissed by the user while a PDF is converted into board
 * pages and those pages are uploaded. The conversion starts once in onCreate from the configs
 * stored by newInstance. Between onStart and onStop the dialog binds to PdfConverterService and
 * observes both that service and SessionTaskExecutor. Converter results update the progress bar,
 * and when pages are ready they are handed to the executor for upload. The executor's upload
 * result reports the page numbers to the listener and closes the dialog.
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
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.PdfConverterService
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.util.showToast

class ImportPdfInBoardDialog : DialogFragment() {
    /**
     * Non-null only while the service is bound, from onServiceConnected until onStop or
     * disconnection; the cancel button treats null as nothing to cancel.
     */
    private var pdfConverterService: PdfConverterService? = null
    /**
     * Set in onCreate from the arguments written by newInstance; creating the dialog any other way
     * fails on requireArguments or the non-null assertion.
     */
    private lateinit var importConfigs: PdfConverterService.ImportPdfConfigs
    private var progressHorizontal: ProgressBar? = null
    private var progressStateLabel: TextView? = null
    private var cancelButton: View? = null
    private var listener: Listener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment, when present, must be the listener; otherwise the host context is
        listener = if (parentFragment != null) parentFragment as Listener else context as Listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        importConfigs =
            requireArguments().getParcelable(ARG_IMPORT_CONFIGS)!!
        // Only a fresh creation starts the import; after recreation the savedInstanceState is
        // non-null and the running conversion is picked up again through the binding made in
        // onStart.
        if (savedInstanceState == null) {
            PdfConverterService.startImportPdf(requireContext(), importConfigs)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val contentView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_pdf_import, null)
        bindViews(contentView)
        // Back presses and outside touches are ignored, so the dialog closes only through the
        // cancel button or a task result.
        isCancelable = false
        cancelButton!!.setOnClickListener {
            // If the service accepts the cancel, the dialog stays open showing the canceling state
            // until importTaskObs receives the canceled result and dismisses; otherwise it
            // dismisses directly, but only while still attached.
            if (pdfConverterService?.cancel() == true) {
                showCanceling()
                return@setOnClickListener
            }
            if (context == null) return@setOnClickListener
            dismiss()
        }
        return AlertDialog.Builder(requireContext()).setView(contentView).create()
    }

    override fun onStart() {
        super.onStart()
        SessionTaskExecutor.getInstance(requireActivity().application).addObserver(
            this,
            sessionTaskObs
        )
        val intent = Intent(context, PdfConverterService::class.java)
        // This binding is paired with the unbindService call in onStop, so each start/stop cycle
        // binds once and unbinds once.
        requireContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        requireContext().unbindService(serviceConnection)
        // Cleared after unbinding so the cancel button no longer calls into the unbound service.
        pdfConverterService = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the view references lets later observer callbacks fall through their null-safe
        // calls instead of touching a destroyed view.
        unbindViews()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private fun bindViews(contentView: View) {
        progressHorizontal =
            contentView.findViewById(R.id.progress_indicator)
        progressStateLabel = contentView.findViewById(R.id.progress_status)
        cancelButton = contentView.findViewById(R.id.cancel_button)
    }

    private fun unbindViews() {
        progressHorizontal = null
        progressStateLabel = null
        cancelButton = null
    }

    /**
     * Max is set before progress because ProgressBar clamps progress to the current max; for done
     * 3 and size 10 the bar shows 3 of 10 and the label is formatted with 3 and 10.
     */
    private fun onUpdate(done: Int, size: Int) {
        progressHorizontal?.max = size
        progressHorizontal?.progress = done
        val label = resources.getString(R.string.import_pdf_dialog_processed, done, size)
        requireActivity().runOnUiThread {
            progressStateLabel?.text = label
        }
    }

    /**
     * After conversion the page numbers go to the executor, and sessionTaskObs then follows the
     * upload to its end.
     */
    private fun startUploadProcess(pageNumbers: List<Int>) {
        SessionTaskExecutor.getInstance(requireActivity().application)
            .uploadActionsAndPages(pageNumbers)
        showUploadingProcess()
    }

    /**
     * From here the cancel button is hidden and disabled, so only sessionTaskObs results close the
     * dialog.
     */
    private fun showUploadingProcess() {
        progressHorizontal?.visibility = View.GONE
        cancelButton?.visibility = View.GONE
        cancelButton?.isEnabled = false

    }

    private fun showCanceling() {
        progressHorizontal?.visibility = View.GONE
        cancelButton?.visibility = View.GONE
        cancelButton?.isEnabled = false
        progressStateLabel?.setText(R.string.canceling)
    }

    /**
     * Receives the numbers of the pages added to the board; it is called after both a successful
     * and a failed upload.
     */
    interface Listener {
        fun onPDFPagesAdded(pageNumbers: List<Int>)
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            pdfConverterService = (service as PdfConverterService.LocaleBinder).getService()
            pdfConverterService!!.addObserver(this@ImportPdfInBoardDialog, importTaskObs)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            pdfConverterService = null
            dismiss()
        }
    }

    private val importTaskObs = Observer { task: PdfConverterService.Task ->
        // Only the PDF import task is handled here
        if (task.task != 2)
            return@Observer
        when (task.result) {
            // progress
            0 -> onUpdate(task.done, task.from)
            // pages converted
            1 -> startUploadProcess(task.data as List<Int>)
            // failed
            2 -> {
                // The error message is shown only when the task carries one; the dialog closes
                // either way.
                task.errorMsgRes?.let { showToast(it) }
                dismiss()
            }

            // canceled
            4 -> {
                dismiss()
            }
        }
    }
    private val sessionTaskObs = Observer { task: SessionTaskExecutor.Task ->
        // Only the page upload task is handled here
        if (task.task != 6)
            return@Observer
        when (task.result) {
            // in progress
            0 -> showUploadingProcess()
            // succeeded
            1 -> {
                listener?.onPDFPagesAdded(task.returnData as List<Int>)
                dismiss()
            }

            // failed
            2 -> {
                // Even on failure the listener receives the returned page numbers before the error
                // message is shown.
                listener?.onPDFPagesAdded(task.returnData as List<Int>)
                task.errorMsgRes?.let { showToast(it) }
                dismiss()
            }
        }
    }

    companion object {
        private const val ARG_IMPORT_CONFIGS = "arg.import_configs"
        /**
         * Keeping the configs in the arguments lets them survive fragment recreation, which
         * onCreate relies on.
         */
        fun newInstance(importConfigs: PdfConverterService.ImportPdfConfigs) =
            ImportPdfInBoardDialog().apply {
                arguments = bundleOf(ARG_IMPORT_CONFIGS to importConfigs)
            }
    }
}
