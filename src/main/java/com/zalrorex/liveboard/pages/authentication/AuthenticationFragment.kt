/*
 * Shows the Compose authentication screen inside a fragment and reacts to account tasks from the
 * shared view model. The observer registered in onCreate handles session code validation results:
 * on success it navigates to JoinSessionFragment with the code, and on error it passes the message
 * back to the view model. Once the view exists, the fragment collects the openAuthVariants stream
 * and opens the authentication variants fragment. Both navigations place their fragment in the
 * same login container.
 */
package com.zalrorex.liveboard.pages.authentication

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.compose.ComposeViewWithTheme
import com.zalrorex.liveboard.compose.screens.authentication.AuthenticationScreen
import com.zalrorex.liveboard.compose.theme.AppTheme
import com.zalrorex.liveboard.compose.theme.StatusBarColor
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.pages.extensions.collect
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.pages.fragments.JoinSessionFragment

/**
 * Authentication fragment
 *
 */
class AuthenticationFragment : Fragment() {
    /**
     * The view model is scoped to the activity, so other fragments in the same activity share this
     * instance.
     */
    private val viewModel: AuthenticationViewModel by activityViewModels()

    private val accountObs = Observer<AccountTaskExecutor.Task> { task ->
        when (task.task) {
            // Session code validation task
            29 -> {
                when (task.result) {
                    // Success
                    1 -> {
                        // The task data is expected to hold the validated session code as a
                        // String.
                        onSessionCodeValidationSuccess(task.data as String)
                    }

                    // Error
                    2 -> {
                        viewModel.onSessionCodeValidationError(task.errorMsgRes)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment itself, not its view lifecycle, is passed as the owner of this observer.
        viewModel.accountTaskExecutor.addObserver(
            this,
            accountObs,
            16
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeViewWithTheme(this) {
        StatusBarColor(statusBarColor = AppTheme.colorScheme.BG3)
        AuthenticationScreen(model = viewModel)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Collection is tied to the view lifecycle owner rather than to the fragment.
        viewModel.openAuthVariants.collect(viewLifecycleOwner) {
            openAuthVariants()
        }
    }

    private fun onSessionCodeValidationSuccess(sessionCode: String) {
        navigate(
            R.id.login_fragment_container,
            JoinSessionFragment(),
            args = bundleOf("code" to sessionCode)
        )
    }

    private fun openAuthVariants() {
        navigate(R.id.login_fragment_container, AuthenticationVariantsFragment.newInstance())
    }
}
