/*
 * Password prompt DialogFragment used to open a file, which can start with an incorrect-password
 * error already shown. The typed password reaches the host's Listener only when the field is
 * non-empty, and the dialog then closes itself. An empty field shows an error instead and keeps
 * the dialog open. Cancelling is reported through the Listener's onCancel.
 */
package com.zalrorex.liveboard.pages

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputLayout
import com.zalrorex.liveboard.R

class EnterPasswordDialog : DialogFragment() {
    companion object {
        private const val ARG_INCORRECT_PASSWORD = "arg.incorrect_password"

        /**
         * The flag is kept in arguments so that a recreated dialog still shows the error.
         */
        fun newInstance(incorrectPassword: Boolean): EnterPasswordDialog {
            bundleOf(
                ARG_INCORRECT_PASSWORD to incorrectPassword
            ).also {
                return EnterPasswordDialog().apply {
                    arguments = it
                }
            }
        }
    }

    private var listener: Listener? = null

    private var passwordEditor: EditText? = null
    private var passwordLayout: TextInputLayout? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Parent fragment first, otherwise the activity; a host that does not implement Listener
        // makes the cast throw.
        val parent = parentFragment ?: context
        listener = parent as Listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_enter_password, null)

        passwordLayout = view.findViewById(R.id.passwordLayout)
        passwordEditor = view.findViewById(R.id.passwordEditor)

        // Defaults to false when the argument is missing, so no error is shown in that case.
        if (requireArguments().getBoolean(ARG_INCORRECT_PASSWORD, false)) {
            passwordLayout?.error = getString(R.string.import_pdf_dialog_error_incorrect_password)
        }

        val alertDialog = AlertDialog.Builder(requireContext())
            .setView(view)
            .setPositiveButton(R.string.open) { _, _ -> openFile() }
            .setNegativeButton(R.string.cancel) { dialog, _ -> onCancel(dialog) }
            .create()

        // Replace the default positive-button handler so the dialog stays open on an empty password
        alertDialog.setOnShowListener {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener {
                    openFile()
                }
        }

        return alertDialog
    }

    /**
     * Called for the negative button and when the framework cancels the dialog, such as on a back
     * press; it only notifies the listener.
     */
    override fun onCancel(dialog: DialogInterface) {
        listener?.onCancel()
    }

    override fun onDetach() {
        super.onDetach()

        listener = null
    }

    internal fun openFile() {
        passwordEditor?.let {
            // isNullOrEmpty rejects only an empty field, so a single space counts as a password
            // and is passed on.
            if (it.text.isNullOrEmpty()) {
                passwordLayout?.error = getString(R.string.error_password_required)
            } else {
                listener?.onOpenFile(it.text.toString())
                // Dismisses only after the listener has been called, and only on this path; if
                // passwordEditor is null, nothing happens at all.
                dismiss()
            }
        }
    }

    interface Listener {
        fun onOpenFile(password: String)
        fun onCancel()
    }
}
