/*
 * Wires the password form's views to ChangePasswordViewModel. Text changes, action icons and
 * button clicks are forwarded to the view model. Its error and event flows come back to update
 * each field, hide the keyboard or close the screen. The fragment holds no state of its own.
 */
package com.zalrorex.liveboard.pages

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.pages.extensions.collect
import com.zalrorex.liveboard.pages.extensions.navigateUp
import com.zalrorex.liveboard.pages.viewModels.ChangePasswordViewModel
import com.zalrorex.liveboard.util.hideKeyboard
import com.zalrorex.liveboard.widget.redesign.inputform.PasswordInputForm

/**
 * The new password typed twice. ChangePasswordViewModel checks both fields and sends them to the
 * backend; the settings screen opens this in its container, or as a dialog on tablets.
 */
class ChangePasswordDialog : DialogFragment() {

    /**
     * Scoped to this fragment, so the typed state survives a configuration change.
     */
    private val viewModel: ChangePasswordViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.dialog_change_password, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val newPasswordInput = view.findViewById<PasswordInputForm>(R.id.new_password_input)
        val confirmPasswordInput = view.findViewById<PasswordInputForm>(R.id.confirm_password_input)

        // A tap on the background, outside the fields, is reported to the view model.
        view.setOnClickListener { viewModel.onRootViewClick() }
        newPasswordInput.inputField?.doAfterTextChanged { viewModel.onNewPasswordInputTextChange(it) }
        confirmPasswordInput.inputField?.doAfterTextChanged { viewModel.onConfirmPasswordInputTextChange(it) }
        // Clicks on each field's action icon are forwarded; the view model decides what they do.
        newPasswordInput.getActionListener { viewModel.onNewPasswordInputActionClick() }
        confirmPasswordInput.getActionListener { viewModel.onConfirmPasswordInputActionClick() }
        view.findViewById<View>(R.id.confirm_button).setOnClickListener { viewModel.onConfirmButtonClick() }
        // Cancel informs the view model before leaving. onCancel covers a dialog dismissed by back
        // or an outside tap, where the framework closes it without navigateUp.
        view.findViewById<View>(R.id.cancel_button).setOnClickListener {
            viewModel.onDialogCancel()
            navigateUp()
        }

        // Collected with the view's lifecycle, so these updates stop when the view is destroyed
        // and restart with a new view.
        viewModel.newPasswordInputErrorResource.collect(viewLifecycleOwner) { newPasswordInput.updateState(it) }
        viewModel.confirmPasswordInputErrorResource.collect(viewLifecycleOwner) { confirmPasswordInput.updateState(it) }
        viewModel.hideKeyboardEvent.collect(viewLifecycleOwner) { hideKeyboard() }
        viewModel.navigateUpEvent.collect(viewLifecycleOwner) { navigateUp() }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        viewModel.onDialogCancel()
    }
}
