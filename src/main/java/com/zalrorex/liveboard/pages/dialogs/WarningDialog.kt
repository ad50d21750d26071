/*
 * Shows a non-cancelable alert with one OK button and reports the tap to a Listener. The message
 * is either a string resource passed to newInstance, which the caller then shows, or a literal
 * string passed to show(), which displays it right away.
 */
package com.zalrorex.liveboard.pages.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.zalrorex.liveboard.R

class WarningDialog : DialogFragment() {

    companion object {

        private const val ARG_MSG_ID = "arg.msg_id"
        private const val ARG_MSG = "arg.msg"

        fun newInstance(@StringRes msgId: Int): WarningDialog {
            val args = Bundle()
            args.putInt(ARG_MSG_ID, msgId)
            val fragment = WarningDialog()
            fragment.arguments = args
            return fragment
        }

        fun show(fragmentManager: FragmentManager, message: String) {
            val args = Bundle()
            args.putString(ARG_MSG, message)
            val fragment = WarningDialog()
            fragment.arguments = args
            fragment.show(fragmentManager, WarningDialog::class.simpleName)
        }
    }

    interface Listener {

        fun onWarningDialogPositiveButtonClick()

    }

    private var listener: Listener? = null

    /**
     * A parent fragment that implements Listener takes priority over the host context.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (parentFragment is Listener) {
            listener = parentFragment as Listener
        } else if (context is Listener) {
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The back button and outside taps cannot dismiss it, so only OK closes it.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // getInt returns 0 when no resource id was stored, which sends the show() path to the
        // string argument.
        val messageId = requireArguments().getInt(ARG_MSG_ID)
        val message = if (messageId != 0) getString(messageId) else requireArguments().getString(
            ARG_MSG
        )
        return AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(R.string.ok) { _, _ -> listener?.onWarningDialogPositiveButtonClick() }
            .create()
    }

    override fun onDetach() {
        super.onDetach()
        // Dropped so a tap after detaching notifies no stale host.
        listener = null
    }
}
