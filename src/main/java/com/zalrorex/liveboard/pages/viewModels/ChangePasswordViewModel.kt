/*
 * Runs a change-password form: text-change callbacks store the two entries and clear their errors,
 * and the confirm button or the confirm field's keyboard action validates both. Only when both
 * error flows end up null is AccountManager asked to change the password, inside a coroutine,
 * followed by a navigate-up event. Errors are exposed as nullable string resource ids in state
 * flows. Keyboard hiding and navigation are one-shot events on shared flows emitted from
 * viewModelScope.
 */
package com.zalrorex.liveboard.pages.viewModels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.manager.AccountManager
import com.zalrorex.liveboard.domain.usecase.validation.PasswordValidator
import com.zalrorex.liveboard.domain.usecase.validation.toStringResource
import com.zalrorex.liveboard.util.AnalyticsUtils
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ChangePasswordViewModel(application: Application) : AndroidViewModel(application) {

    private val accountManager = AccountManager(getApplication())
    private val passwordValidator = PasswordValidator()

    private var newPassword: String = ""
    private var confirmPassword: String = ""
    /**
     * Null means no error; otherwise it holds a string resource id for the view to show.
     */
    val newPasswordInputErrorResource = MutableStateFlow<Int?>(null)
    val confirmPasswordInputErrorResource = MutableStateFlow<Int?>(null)
    /**
     * Has no replay, so an event emitted while nothing is collecting is dropped.
     */
    val hideKeyboardEvent = MutableSharedFlow<Unit>()
    val navigateUpEvent = MutableSharedFlow<Unit>()

    fun onRootViewClick() {
        hideKeyboard()
    }

    fun onNewPasswordInputTextChange(text: CharSequence?) {
        updateNewPassword(text)
        clearNewPasswordError()
    }

    fun onConfirmPasswordInputTextChange(text: CharSequence?) {
        updateConfirmPassword(text)
        clearConfirmPasswordError()
    }

    fun onNewPasswordInputActionClick() {
        validateNewPassword()
    }

    fun onConfirmPasswordInputActionClick() {
        onConfirmButtonClick()
    }

    fun onConfirmButtonClick() {
        logConfirmButtonClick()
        hideKeyboard()
        // Both fields are always validated here, so both error messages can appear at once.
        if (!arePasswordsValid()) {
            return
        }
        changePassword()
    }

    fun onDialogCancel() {
        AnalyticsUtils.logEvent("change_password_cancel")
    }

    private fun updateNewPassword(text: CharSequence?) {
        // Null text is stored as an empty string, so the validator always gets a value.
        newPassword = text?.toString() ?: ""
    }

    private fun updateConfirmPassword(text: CharSequence?) {
        confirmPassword = text?.toString() ?: ""
    }

    private fun clearNewPasswordError() {
        newPasswordInputErrorResource.value = null
    }

    private fun clearConfirmPasswordError() {
        confirmPasswordInputErrorResource.value = null
    }

    /**
     * Checks the flows only after both validations run. For example, a rejected new password plus
     * a mismatched confirmation returns false with both errors set.
     */
    private fun arePasswordsValid(): Boolean {
        validateNewPassword()
        validateConfirmPassword()
        return newPasswordInputErrorResource.value == null && confirmPasswordInputErrorResource.value == null
    }

    private fun validateNewPassword() {
        val validationError = passwordValidator.validatePassword(newPassword)
        newPasswordInputErrorResource.value = validationError?.toStringResource()
    }

    private fun validateConfirmPassword() {
        val validationError =
            passwordValidator.validatePassword(confirmPassword)
        // A validator error on the confirmation wins over the mismatch check.
        confirmPasswordInputErrorResource.value = when {
            validationError != null -> validationError.toStringResource()
            newPassword != confirmPassword -> R.string.error_passwords_dont_match
            else -> null
        }
    }

    private fun changePassword() {
        viewModelScope.launch {
            // Navigation is launched only after changePassword returns.
            accountManager.changePassword(newPassword, confirmPassword)
            navigateUp()
        }
    }

    private fun hideKeyboard() {
        viewModelScope.launch {
            hideKeyboardEvent.emit(Unit)
        }
    }

    private fun navigateUp() {
        viewModelScope.launch {
            navigateUpEvent.emit(Unit)
        }
    }

    private fun logConfirmButtonClick() {
        AnalyticsUtils.logEvent("change_password_ok")
    }
}
