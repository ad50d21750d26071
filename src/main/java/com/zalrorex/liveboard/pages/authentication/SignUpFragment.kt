/*
 * Hosts the Compose sign-up screen and sends its filled-in form to AccountTaskExecutor as a
 * SignUpDto. The DTO carries the role held by the activity-shared view model. Task results come
 * back through an observer registered in onCreate, which sets or clears the email field's error.
 * That value is Compose state, so the screen redraws when it changes.
 */
package com.zalrorex.liveboard.pages.authentication

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.zalrorex.liveboard.compose.ComposeViewWithTheme
import com.zalrorex.liveboard.compose.screens.authentication.SignUpScreen
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.network.data.SignUpDto
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.hideKeyboard

class SignUpFragment : Fragment() {

    /**
     * Shared with the activity, which holds the role the user signs up as.
     */
    private val viewModel: AuthenticationViewModel by activityViewModels()

    private lateinit var accountTaskExecutor: AccountTaskExecutor

    // A failed sign-up's error is shown under the email field
    private var emailErrorMessage: Int? by mutableStateOf(null)

    /**
     * Reacts only to tasks with code 4. Result 0 clears the email error, result 2 shows the task's
     * message, and other results leave the error as it is.
     */
    private val accountObs = Observer<AccountTaskExecutor.Task> { task ->
        if (task.task == 4) {
            when (task.result) {
                0 -> emailErrorMessage = null
                2 -> emailErrorMessage = task.errorMsgRes
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered with the fragment rather than its view as owner, so it stays attached when
        // the view is recreated.
        accountTaskExecutor = AccountTaskExecutor.getInstance(requireActivity().application).apply {
            addObserver(this@SignUpFragment, accountObs, 16)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeViewWithTheme(this) {
        // The screen's sign-in callback is wired to onSignUpClick.
        SignUpScreen(
            onBackButtonClick = ::onBackButtonClick,
            onSignInButtonClick = ::onSignUpClick,
            emailFormError = emailErrorMessage
        )
    }

    private fun onBackButtonClick() {
        LogUtils.log(this, "back button click")
        // Hides the keyboard before popping, so it does not stay open over the previous screen.
        hideKeyboard()
        parentFragmentManager.popBackStack()
    }

    // The screen has checked the fields; the result comes back through accountObs and the activity
    private fun onSignUpClick(firstName: String, lastName: String, email: String, password: String) {
        accountTaskExecutor.signUp(SignUpDto(firstName, lastName, email, password, viewModel.roleOfSignUpUser))
    }
}
