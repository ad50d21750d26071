/*
 * Asks the user for a password and passes the answer to a view model it shares with the parent
 * fragment. The dialog is built through newInstance, which stores whether an earlier attempt
 * failed. onViewCreated applies the style, wires the listeners and then shows the
 * incorrect-password error if that flag is set. Confirming with non-empty text calls onOpenFile
 * and dismisses. The cancel button, back press or an outside touch calls onCancel.
 */
package com.zalrorex.liveboard.pages.dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.DialogEnterPasswordBinding
import com.zalrorex.liveboard.pages.extensions.navigateUp
import com.zalrorex.liveboard.pages.extensions.setDialogSize
import com.zalrorex.liveboard.pages.extensions.setDialogStyle
import com.zalrorex.liveboard.pages.viewModels.EnterPasswordDialogViewModel

class EnterPasswordDialog : DialogFragment(){
    private var binding: DialogEnterPasswordBinding? = null

    /**
     * The view model is scoped to the parent fragment, so this dialog must be shown as a child
     * fragment or requireParentFragment throws.
     */
    private val viewModel: EnterPasswordDialogViewModel by viewModels(ownerProducer = ::requireParentFragment)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ) = DialogEnterPasswordBinding.inflate(inflater, container, false).also {
        binding = it
    }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDialogStyle()

        binding?.let {
            initListeners(it)
            initViews(it)
        }
    }

    override fun onStart() {
        super.onStart()
        setDialogSize()
    }

    override fun onCancel(dialog: DialogInterface) {
        viewModel.onCancel()
    }

    private fun initViews(binding: DialogEnterPasswordBinding) {
        // requireArguments throws unless the dialog came from newInstance; a missing key reads as
        // false.
        val incorrectPassword = requireArguments().getBoolean(ARG_INCORRECT_PASSWORD, false)

        if (incorrectPassword) {
            binding.passwordInput.updateState(R.string.import_pdf_dialog_error_incorrect_password)
        }
    }

    private fun initListeners(binding: DialogEnterPasswordBinding) {
        binding.cancelButton.setOnClickListener {
            viewModel.onCancel()
            navigateUp()
        }

        // Any edit clears a shown error.
        binding.passwordInput.inputField?.doAfterTextChanged { binding.passwordInput.updateState(resource = null) }

        binding.confirmButton.setOnClickListener {
            val editable = binding.passwordInput.inputField?.text

            // A null editable and empty text both show the required-password error;
            // whitespace-only text still counts as a password.
            if (editable?.isEmpty() == false) {
                viewModel.onOpenFile(editable.toString())
                dismiss()
            } else {
                binding.passwordInput.updateState(R.string.error_password_required)
            }
        }
    }

    companion object {
        private const val ARG_INCORRECT_PASSWORD = "arg.incorrect_password"

        fun newInstance(incorrectPassword: Boolean) = EnterPasswordDialog().apply {
            arguments = bundleOf(
                ARG_INCORRECT_PASSWORD to incorrectPassword
            )
        }
    }
}
