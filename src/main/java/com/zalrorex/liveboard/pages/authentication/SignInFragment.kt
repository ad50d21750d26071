/*
 * Validates sign-in input and forwards it to AccountTaskExecutor, while SignInScreen draws the
 * form. Email and password errors live in two StateFlows of string resource ids that the screen
 * receives, and both local validation and the executor observer write into them. onCreate must run
 * first, so that the lateinit executor exists and the observer is registered before any click can
 * call signIn. The back button pops this fragment, and forgot-password puts ResetPasswordFragment
 * in its place on the back stack.
 */
package com.zalrorex.liveboard.pages.authentication

import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.compose.ComposeViewWithTheme
import com.zalrorex.liveboard.compose.screens.authentication.SignInScreen
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.pages.ResetPasswordFragment
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.hideKeyboard
import kotlinx.coroutines.flow.MutableStateFlow

class SignInFragment : Fragment() {

    // State Flows
    private val emailErrorMessage: MutableStateFlow<Int?> = MutableStateFlow(null)
    private val passwordErrorMessage: MutableStateFlow<Int?> = MutableStateFlow(null)

    private lateinit var accountTaskExecutor: AccountTaskExecutor


    // Shows a failed sign-in task's error under the password field
    private val accountObs = Observer<AccountTaskExecutor.Task> { task ->
        if (task.result == 2) {
            if (task.task == 1) passwordErrorMessage.value = task.errorMsgRes
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val application = requireActivity().application
        accountTaskExecutor = AccountTaskExecutor.getInstance(application).apply {
            addObserver(this@SignInFragment, accountObs, 16)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeViewWithTheme(this) {
            SignInScreen(
                ::onBackButtonClick,
                ::onSignInClick,
                ::onForgotPassword,
                emailErrorMessage,
                passwordErrorMessage
            )
        }
    }

    private fun onBackButtonClick() {
        LogUtils.log(this, "back button click")
        // The keyboard is hidden before popping, while this fragment is still shown.
        hideKeyboard()
        parentFragmentManager.popBackStack()
    }

    /**
     * The checks run in order, and the first failure sets one message and returns, so signIn runs
     * only when all of them pass; for example, an empty email with an empty password sets only the
     * email error.
     */
    private fun onSignInClick(email: String, password: String) {
        LogUtils.log(this, "Sign in clicked")
        AnalyticsUtils.logEvent("sign_in")

        val requiredFieldError = R.string.error_sign_in_up_required_field
        if (email.isEmpty())
            return run { emailErrorMessage.value = requiredFieldError }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
            return run { emailErrorMessage.value = R.string.error_sign_in_up_invalid_email }

        if (password.isEmpty())
            return run { passwordErrorMessage.value = requiredFieldError }

        accountTaskExecutor.signIn(email, password)
    }

    private fun onForgotPassword() {
        LogUtils.log(this, "Forgot password clicked")
        AnalyticsUtils.logEvent("forgot_password_open")

        // Adding to the back stack lets back navigation bring this fragment back into
        // login_fragment_container.
        parentFragmentManager.beginTransaction()
            .replace(R.id.login_fragment_container, ResetPasswordFragment())
            .addToBackStack(ResetPasswordFragment::class.java.simpleName)
            .commit()
    }

    companion object {
        fun newInstance(): SignInFragment {
            return SignInFragment()
        }
    }
}
