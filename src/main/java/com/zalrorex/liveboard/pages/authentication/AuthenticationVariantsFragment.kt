/*
 * Shows the choice between continuing with Google or with email, and reads whether the user is
 * signing in or signing up from a view model shared with the host activity. A Google click is
 * handed to a Listener supplied by the parent fragment or the host. An email click puts the
 * sign-up or sign-in fragment into the login container and adds it to the parent's back stack, so
 * pressing back returns here. Each click also logs an analytics event, which carries the sign-up
 * role when one is set.
 */
package com.zalrorex.liveboard.pages.authentication

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.compose.ComposeViewWithTheme
import com.zalrorex.liveboard.compose.screens.authentication.AuthenticationVariantsScreen
import com.zalrorex.liveboard.compose.theme.AppTheme
import com.zalrorex.liveboard.compose.theme.StatusBarColor
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.LogUtils

class AuthenticationVariantsFragment : Fragment() {

    private lateinit var accountTaskExecutor: AccountTaskExecutor
    private var listener: Listener? = null
    /**
     * The view model is scoped to the activity, so this screen sees the same authentication type
     * that an earlier screen set on the same instance.
     */
    private val viewModel: AuthenticationViewModel by activityViewModels()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment is checked before the host context. If the one chosen does not
        // implement Listener, the cast throws and attaching fails.
        listener = (parentFragment ?: context) as Listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val application = requireActivity().application
        accountTaskExecutor = AccountTaskExecutor.getInstance(application)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeViewWithTheme(this) {
        StatusBarColor(AppTheme.colorScheme.BG2)
        // authenticationType is a plain property, not observable state, so changing it later does
        // not by itself cause recomposition. The mode must be set before this screen is shown.
        AuthenticationVariantsScreen(
            authenticateType = viewModel.authenticationType,
            onBackButtonClick = ::onBackButtonClick,
            onGoogleButtonClick = ::onGoogleButtonClick,
            onEmailButtonClick = ::onEmailButtonClick,
        )
    }

    private fun onBackButtonClick() {
        LogUtils.log(this, "back button click")
        parentFragmentManager.popBackStack()
    }

    private fun onGoogleButtonClick() {
        LogUtils.log(this, "Continue with google clicked")
        AnalyticsUtils.logEvent("sign_in_with_google")
        // The lambda runs with the params builder as its receiver, so `this` here is that builder
        // and not the fragment.
        MixpanelService.logEvent("Continue With Google Click") {
            viewModel.addRoleIfNeeded(this)
        }
        // The safe call skips the handoff while listener is still null, that is, before onAttach
        // has run.
        listener?.continueWithGoogle()
    }

    private fun onEmailButtonClick() {
        LogUtils.log(this, "Continue with email clicked")
        MixpanelService.logEvent("Continue With Email Click") {
            viewModel.addRoleIfNeeded(this)
        }
        // For example, after onSignUpButtonClick the type is SignUp.Tutor, so this opens
        // SignUpFragment. After onLoginButtonClick it is SignIn, so this opens SignInFragment.
        if (viewModel.isRegistrationFlow) {
            openSignUp()
        } else {
            openSignIn()
        }
    }

    private fun openSignUp() {
        LogUtils.log(this, "Open Sign Up screen")
        AnalyticsUtils.logEvent("sign_up_open")
        // The transaction replaces the content of login_fragment_container and is added to the
        // back stack under the class name, so back navigation brings this screen back.
        parentFragmentManager.beginTransaction()
            .replace(
                R.id.login_fragment_container,
                SignUpFragment()
            ).addToBackStack(
                SignUpFragment::class.java.simpleName
            ).commit()
    }

    private fun openSignIn() {
        LogUtils.log(this, "Open Sign In screen")
        AnalyticsUtils.logEvent("sign_up_sign_in_open")
        parentFragmentManager.beginTransaction()
            .replace(
                R.id.login_fragment_container,
                SignInFragment.newInstance()
            ).addToBackStack(
                SignInFragment::class.java.simpleName
            ).commit()
    }

    interface Listener {
        fun continueWithGoogle()
    }

    companion object {

        fun newInstance() = AuthenticationVariantsFragment()
    }
}
