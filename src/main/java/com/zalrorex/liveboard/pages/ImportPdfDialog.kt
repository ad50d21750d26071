/*
 * Shows a non-dismissable progress dialog for a PDF import that runs in PdfConverterService.
 * onCreate starts the import once, from the configs passed to newInstance. The dialog binds to the
 * service only between onStart and onStop, and while bound mTaskObs receives task updates. Those
 * updates move the dialog through ScreenState, which changes the progress bar, status text and
 * cancel button. When the import succeeds, the dialog opens the new board in a session and
 * dismisses itself. Progress, drawing id and screen state are saved so the dialog can rebuild its
 * view after recreation.
 */
package com.zalrorex.liveboard.pages

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.DialogPdfImportBinding
import com.zalrorex.liveboard.domain.PdfConverterService
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.pages.extensions.setDialogSize
import com.zalrorex.liveboard.pages.extensions.setDialogStyle
import com.zalrorex.liveboard.persistence.models.analytic.BoardOpenType
import com.zalrorex.liveboard.services.LocalPostManager
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.showToast

class ImportPdfDialog : DialogFragment() {
    private enum class ScreenState {
        IN_PROGRESS,
        COMPLETED,
        CANCELING
    }

    /**
     * Non-null from onCreateView until the view is gone, so code that may run without a view
     * reaches it through let.
     */
    private var binding: DialogPdfImportBinding? = null

    private var mImportPdfConfigs: PdfConverterService.ImportPdfConfigs? = null

    private var mPdfConverterService: PdfConverterService? = null

    /**
     * Stays 0 until a successful result arrives, so a positive value means the board already
     * exists.
     */
    private var mDrawingId = 0L

    /**
     * Null after recreation until onViewCreated restores it, so the first setScreenState call
     * always applies.
     */
    private var mScreenState: ScreenState? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Back presses and outside taps cannot dismiss the dialog until setScreenState switches it
        // to COMPLETED.
        isCancelable = false

        // The import is started only on first creation, so a recreated dialog does not start the
        // same import again.
        if (savedInstanceState == null ) {
            mImportPdfConfigs = requireArguments().getParcelable(ARG_IMPORT_CONFIGS)!!
            PdfConverterService.startImportPdf(
                requireContext(),
                mImportPdfConfigs!!
            )

            mScreenState = ScreenState.IN_PROGRESS
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogPdfImportBinding.inflate(inflater, container, false)

        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setDialogStyle()

        binding?.let {
            initListeners(it)
        }

        savedInstanceState?.let {
            mDrawingId = it.getLong(STATE_DRAWING_ID)

            // The restored progress is applied before the screen state, so the bar and status text
            // come back together.
            binding?.let { b ->
                onUpdate(b, it.getInt(STATE_PROCESSED), it.getInt(STATE_MAX))
            }

            binding?.let { b ->
                setScreenState(
                    b,
                    it.getSerializable(STATE_SCREEN_STATE) as ScreenState
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()

        setDialogSize()

        // Binding from onStart and unbinding in onStop keeps the connection paired with the
        // visible lifecycle.
        val intent = Intent(context, PdfConverterService::class.java)
        requireContext().bindService(intent, mServiceConnection, 0x0001)
    }

    override fun onStop() {
        super.onStop()
        requireContext().unbindService(mServiceConnection)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putLong(
            STATE_DRAWING_ID,
            mDrawingId
        )

        outState.putInt(
            STATE_PROCESSED,
            binding!!.progressIndicator.progress
        )

        outState.putInt(
            STATE_MAX,
            binding!!.progressIndicator.max
        )

        outState.putSerializable(
            STATE_SCREEN_STATE,
            mScreenState
        )
    }

    /**
     * Here the parameter binding shadows the field, so the click handler uses this.binding to read
     * the field.
     */
    private fun initListeners(binding: DialogPdfImportBinding) {
        binding.cancelButton.setOnClickListener {
            LogUtils.log("on cancel click", ImportPdfDialog::class.java)
            AnalyticsUtils.logEvent("pdf_import_import_cancel")
            // If the service accepts the cancel, the dialog stays open in CANCELING until the
            // observer receives result 4, and that result dismisses it.
            if (mPdfConverterService?.cancel() == true) {
                this.binding?.let {
                    setScreenState(it, ScreenState.CANCELING)
                }
            } else {
                // Otherwise the service did not cancel anything, so a board that was already
                // created is deleted before the dialog closes.
                if (mDrawingId > 0) {
                    DrawingManager(binding.root.context).deleteBoard(mDrawingId)
                    LocalPostManager.getInstance(binding.root.context)
                        .postEnd(LocalPostManager.Task(5))
                }

                onCanceled()
            }
        }
    }

    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mPdfConverterService = (service as PdfConverterService.LocaleBinder).getService()
            // The observer is registered with this dialog as lifecycle owner, so updates only
            // arrive while the dialog's lifecycle is active.
            mPdfConverterService!!.addObserver(
                this@ImportPdfDialog,
                mTaskObs
            )
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mPdfConverterService = null
            // If the service goes away the dialog cannot follow the import any further, so it
            // closes.
            dismiss()
        }
    }

    private val mTaskObs = Observer<PdfConverterService.Task> { task ->
        // Only the PDF import task is handled here
        if (task.task != 2) return@Observer

        when (task.result) {
            // Failed
            2 -> {
                // Error codes 1 and 2 mean the PDF needs a (correct) password
                if (task.errorCode == 1 ||
                    task.errorCode == 2
                ) {
                    // A password error only shows a toast and does not call onCanceled, so the
                    // dialog stays open.
                    showToast(R.string.error_password_required)
                } else {
                    if (task.errorMsgRes != null) {
                        if (
                            task.errorMsgRes == R.string.error_max_boards_count_reached) {
                            MixpanelService.logEvent("Create Board above Limit")
                        }
                        showToast(task.errorMsgRes!!)
                    }
                    // Every other failure closes the dialog, with or without a message.
                    onCanceled()
                }
            }

            // Canceled
            4 -> onCanceled()

            // Successful
            1 -> {
                mDrawingId = task.targetId

                this@ImportPdfDialog.binding?.let {
                    setScreenState(it, ScreenState.COMPLETED)
                }

                // The session is opened and the dialog dismissed only when returnData holds
                // configs and an activity is attached; otherwise the dialog stays in COMPLETED.
                val importConfigs = task.returnData as PdfConverterService.ImportPdfConfigs?
                importConfigs?.let {
                    // Example: groupId null, paddingSize 0, blank password and three page indexes
                    // log defaultGroup=true, annotation=false, hasPassword=false, pages=3.
                    val defaultGroup = it.groupId == null
                    val annotation = it.paddingSize != 0
                    val hasPassword = !it.password.isNullOrBlank()
                    val pages = importConfigs.pageIndexes?.size ?: 0

                    MixpanelService.logEvent("Board Created From PDF") {
                        addParam("defaultGroup", defaultGroup)
                        addParam("pages", pages)
                        addParam("annotation",annotation)
                        addParam("hasPassword", hasPassword)
                    }

                    activity?.let { activity ->
                        AnalyticsUtils.logEvent("pdf_import_board_open")
                        SessionTaskExecutor.getInstance(activity.application)
                            .openSession(
                                mDrawingId,
                                BoardOpenType.CreateBoardType.FromPDF
                            )

                        dismiss()
                    }
                }
            }

            // In progress
            else -> {
                // Any result code not matched above counts as progress, which also brings the
                // dialog back from CANCELING to IN_PROGRESS.
                binding?.let {
                    setScreenState(it, ScreenState.IN_PROGRESS)
                }

                binding?.let {
                    onUpdate(it, task.done, task.from)
                }
            }
        }
    }

    private fun setScreenState(
        binding: DialogPdfImportBinding,
        screenState: ScreenState
    ) {
        // Returning early on an unchanged state keeps repeated progress updates from redoing the
        // view changes.
        if (screenState == mScreenState) return
        mScreenState = screenState

        when (screenState) {
            ScreenState.IN_PROGRESS -> {
                binding.progressIndicator.visibility = View.VISIBLE
            }

            ScreenState.COMPLETED -> {
                // Once the import is complete, the user may dismiss the dialog normally.
                isCancelable = true
                binding.progressStatus.setText(R.string.import_pdf_dialog_completed)
                binding.cancelButton.visibility = View.GONE
            }

            ScreenState.CANCELING -> {
                binding.progressStatus.setText(R.string.canceling)
                binding.progressIndicator.visibility = View.GONE
            }
        }
    }

    private fun onUpdate(
        binding: DialogPdfImportBinding,
        done: Int,
        from: Int
    ) {
        // The max is set before the progress so the new value is not clamped to an old max; for
        // example, done 3 of from 10 gives max 10, progress 3 and status text built from 3 and 10.
        binding.progressIndicator.max = from
        binding.progressIndicator.setProgressCompat(done, true)

        binding.progressStatus.text = getString(
            R.string.import_pdf_dialog_processed,
            done,
            from
        )
    }

    private fun onCanceled() {
        // Every path that closes the dialog without a finished import goes through here, so the
        // cancel event is logged once for each of them.
        AnalyticsUtils.logEvent("pdf_import_cancel")
        dismiss()
    }

    companion object {
        /**
         * The configs are stored under this key by newInstance and read once in onCreate.
         */
        private const val ARG_IMPORT_CONFIGS = "arg.import_configs"

        /**
         * These keys hold the state written in onSaveInstanceState and read back in onViewCreated.
         */
        private const val STATE_MAX = "state.max"

        private const val STATE_PROCESSED = "state.processed"

        private const val STATE_DRAWING_ID = "state.drawingId"

        private const val STATE_SCREEN_STATE = "state.screen_state"

        fun newInstance(importConfigs: PdfConverterService.ImportPdfConfigs?): ImportPdfDialog {
            val dialog = ImportPdfDialog()
            dialog.arguments = bundleOf(
                ARG_IMPORT_CONFIGS to importConfigs
            )

            return dialog
        }
    }
}
