/*
 * Shows the reset-password Compose screen and reflects the result of the account executor's
 * reset-email task on it. In onCreate the fragment gets the shared AccountTaskExecutor and
 * registers an observer with this fragment as its owner. The reset button hands its input straight
 * to the executor, and task updates come back to that observer. The observer writes two Compose
 * state fields that the screen reads, so each handled result recomposes the screen with a message
 * and a success flag. The back action pops this fragment off the parent back stack.
 */
package com.zalrorex.liveboard.pages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.compose.ComposeViewWithTheme
import com.zalrorex.liveboard.compose.screens.authentication.ResetPasswordScreen
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.hideKeyboard

class ResetPasswordFragment : Fragment() {

    private lateinit var accountTaskExecutor: AccountTaskExecutor
    // Compose state, so the screen recomposes when the observer updates these values
    private var resendEmailMessage: String? by mutableStateOf(null)
    private var isSuccessful: Boolean by mutableStateOf(false)

    /**
     * Only task code 5 is handled. Result 1 marks success and shows the task data as the message
     * when it is a String, otherwise no message. Result 2 marks failure and shows the error string
     * resource, or no message when there is none. Any other code leaves the screen state
     * unchanged.
     */
    private val accountObserver = Observer<AccountTaskExecutor.Task> { task ->

        when(task.task) {

            5 -> {
                when(task.result) {

                    1 -> {
                        isSuccessful = true
                        resendEmailMessage = task.data as? String
                    }

                    2 -> {
                        isSuccessful = false
                        resendEmailMessage = task.errorMsgRes?.let { getString(it) }
                    }

                    else -> {}
                }
            }
            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This must run before onCreateView, because the reset callback there is a reference to
        // this lateinit executor and would throw if it were unset.
        accountTaskExecutor = AccountTaskExecutor.getInstance(requireContext().applicationContext as LiveBoardApplication)
        accountTaskExecutor.addObserver(this, accountObserver, 16)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        return ComposeViewWithTheme(this) {
            ResetPasswordScreen(
                onBackButtonClick = ::onBackButtonClick,
                onResetPasswordButtonClick = accountTaskExecutor::sendRestPasswordEmail,
                resendEmailMessage = resendEmailMessage,
                isSuccessful = isSuccessful
            )
        }
    }

    /**
     * Hides the keyboard before leaving so it is not left open over the previous screen.
     */
    private fun onBackButtonClick() {
        LogUtils.log(this, "Return to sign in clicked")
        AnalyticsUtils.logEvent("reset_password_sign_in_open")
        hideKeyboard()
        parentFragmentManager.popBackStack()
    }
}
