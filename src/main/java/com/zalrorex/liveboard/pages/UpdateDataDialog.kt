/*
 * Shows a progress dialog while UpdateDataService runs and closes itself when the service reports
 * a finishing status. Between onStart and onStop the dialog binds to the service. Once connected,
 * it observes the service's progress LiveData with the dialog as lifecycle owner. A status of 0 or
 * 3 dismisses the dialog and then notifies the host activity through Listener. The host context
 * must implement Listener; it is set on attach and cleared on detach.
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
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.UpdateDataService

class UpdateDataDialog : DialogFragment() {

    interface Listener {
        fun onUpdateDataDialogDismiss()
    }

    private var listener: Listener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as Listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The user cannot close the dialog with back or an outside touch, so only a service status
        // can end it.
        isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The content comes from a layout and is placed inside the dialog built by onCreateDialog.
        return inflater.inflate(R.layout.dialog_update_data, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog: Dialog = super.onCreateDialog(savedInstanceState)

        // Make the dialog window background transparent once it is shown
        dialog.setOnShowListener {
            dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        }

        return dialog
    }

    override fun onStart() {
        super.onStart()

        val intent = Intent(requireContext(), UpdateDataService::class.java)
        // BIND_AUTO_CREATE creates the service if it is not running. This bind is paired with the
        // unbind in onStop, so each start–stop cycle binds once.
        requireContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        requireContext().unbindService(serviceConnection)
        super.onStop()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val localeBinder = service as UpdateDataService.LocaleBinder
            // The dialog is the lifecycle owner, so the observer is removed automatically when the
            // dialog is destroyed.
            localeBinder.getService().mProgressStatusLiveData.observe(this@UpdateDataDialog, statusObserver)
        }

        override fun onServiceDisconnected(name: ComponentName) {}
    }

    private val statusObserver = Observer<Int> { status ->
        when (status) {
            // Statuses 0 and 3 end the update, so the dialog is closed
            0, 3 -> dismissWithCallback()
        }
    }

    /**
     * The dialog is dismissed before the host is notified. The safe call skips the notification if
     * the dialog has already detached.
     */
    private fun dismissWithCallback() {
        dismiss()
        listener?.onUpdateDataDialogDismiss()
    }

    companion object {
        fun newInstance(): UpdateDataDialog {
            return UpdateDataDialog()
        }
    }
}
