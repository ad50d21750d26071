/*
 * Holds authentication state shared across the login screens. This covers the chosen mode
 * (sign-in, or sign-up with a role), a one-shot signal to open the variants screen, and the
 * session code together with its form error. The button handlers set the mode first and then send
 * the signal, so whatever reacts to the signal reads the updated mode. The session code is stored
 * on every edit and handed to the account executor when the user joins.
 */
package com.zalrorex.liveboard.pages.authentication

import android.app.Application
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.pages.extensions.sendInScope
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.util.LogUtils
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow

class AuthenticationViewModel(
    application: Application,
) : AndroidViewModel(application) {

    /**
     * A Channel is used instead of state so that each open request is a one-off event:
     * receiveAsFlow delivers each value to a single collector and does not replay it to later
     * collectors.
     */
    private val _openAuthVariants = Channel<Unit>()
    val openAuthVariants: Flow<Unit> = _openAuthVariants.receiveAsFlow()

    private val _inputFormError = MutableStateFlow<Int?>(null)
    val inputFormError = _inputFormError.asStateFlow()

    private val sessionCode = MutableStateFlow("")

    /**
     * This is true only for SignUp subtypes, and roleOfSignUpUser is null whenever it is false.
     */
    val isRegistrationFlow get() = authenticationType is AuthenticationType.SignUp

    val roleOfSignUpUser get() = (authenticationType as? AuthenticationType.SignUp)?.value

    var authenticationType: AuthenticationType = AuthenticationType.SignIn

    val accountTaskExecutor: AccountTaskExecutor =
        AccountTaskExecutor.getInstance(application)

    fun addRoleIfNeeded(builder: MixpanelService.ParamsBuilder) {
        (authenticationType as? AuthenticationType.SignUp)?.let {
            builder.addParam("role", it.value)
        }
    }

    fun onSignUpButtonClick() {
        LogUtils.log(this, "Sign up as Tutor click")
        MixpanelService.logEvent("Open Sign Up Click") {
            addParam("role", "teacher")
        }
        // The type must be set before sending, so the collector that opens the variants screen
        // sees SignUp.Tutor.
        authenticationType = AuthenticationType.SignUp.Tutor
        _openAuthVariants.sendInScope(viewModelScope, Unit)
    }

    fun onLoginButtonClick() {
        LogUtils.log(this, "Sign in click")
        MixpanelService.logEvent("Open Sign In Click")
        authenticationType = AuthenticationType.SignIn
        _openAuthVariants.sendInScope(viewModelScope, Unit)
    }

    fun onSessionCodeChange(input: String) {
        // Any error shown on the form is cleared as soon as the user edits the code.
        _inputFormError.value = null
        sessionCode.value = input
    }

    fun onJoinButtonClick() {
        // This passes the latest stored code, which is the initial empty value if nothing has been
        // typed yet.
        accountTaskExecutor.validateSessionCode(sessionCode.value)
    }

    fun onSessionCodeValidationError(@StringRes messageRes: Int?) {
        // A null value clears the error; any other value is a string resource id exposed through
        // inputFormError.
        _inputFormError.value = messageRes
    }
}
