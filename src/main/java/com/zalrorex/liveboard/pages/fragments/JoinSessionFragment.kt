/*
 * Runs the join-by-code flow. A join click sends the session code from the fragment arguments,
 * plus the typed name, to the account executor. A successful reply's session id is opened through
 * the session executor, and a successful open starts the board activity. Both executors report
 * back as observed tasks matched by number codes: result 1 means success and result 2 shows the
 * error string as a toast.
 */
package com.zalrorex.liveboard.pages.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.compose.ComposeViewWithTheme
import com.zalrorex.liveboard.compose.screens.authentication.JoinSessionScreen
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.network.data.JoinWithoutAuthResponseDto
import com.zalrorex.liveboard.pages.activities.BoardActivity
import com.zalrorex.liveboard.pages.authentication.AuthenticationVariantsFragment
import com.zalrorex.liveboard.pages.extensions.navigate
import com.zalrorex.liveboard.pages.extensions.navigateUp
import com.zalrorex.liveboard.persistence.models.analytic.BoardOpenType
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity
import com.zalrorex.liveboard.util.showToast

class JoinSessionFragment : Fragment() {

    private lateinit var accountTaskExecutor: AccountTaskExecutor

    private var code: String? = null

    private val accountTaskObs = Observer<AccountTaskExecutor.Task> {
        when (it.task) {
            // Only task 30 is handled here. A success result must carry a
            // JoinWithoutAuthResponseDto, or the cast throws.
            30 -> when (it.result) {
                1 -> onJoinWithoutAuthSuccess(it.data as JoinWithoutAuthResponseDto)
                2 -> onJoinWithoutAuthFailure(it.errorMsgRes!!)
            }
        }
    }

    private val sessionTaskObs = Observer<SessionTaskExecutor.Task> {
        when (it.task) {
            5 -> when (it.result) {
                1 -> onOpenSessionSuccess(it.data as DrawingEntity)
                2 -> showToast(it.errorMsgRes!!)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate, before any join click, so the reply to authWithSessionCode has a
        // listener.
        accountTaskExecutor = AccountTaskExecutor.getInstance(requireActivity().application).also { taskExecutor ->
            taskExecutor.addObserver(this, accountTaskObs)
        }

        // Callers must pass a "code" argument. Without it this stays null and the non-null
        // assertion in onJoinButtonClick throws.
        this.code = arguments?.getString("code")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = ComposeViewWithTheme(this) {
        JoinSessionScreen(
            isBackButtonVisible = parentFragmentManager.backStackEntryCount > 1,
            onBackButtonClick = { navigateUp() },
            onJoinButtonClick = { name -> onJoinButtonClick(name) },
            onSignUpClick = { onSignUpClick() }
        )
    }

    private fun onJoinButtonClick(name: String) {
        accountTaskExecutor.authWithSessionCode(code!!, name)
    }

    private fun onSignUpClick() {
        navigate(R.id.login_fragment_container, AuthenticationVariantsFragment.newInstance())
    }

    private fun onJoinWithoutAuthSuccess(responseData: JoinWithoutAuthResponseDto) {
        // The session observer is attached only once the account step succeeds, just before the
        // open request it listens for as task 5.
        val taskExecutor = SessionTaskExecutor.getInstance(requireActivity().application).apply {
            addObserver(this@JoinSessionFragment, sessionTaskObs)
        }
        taskExecutor.openSessionBySessionId(responseData.sessionId, BoardOpenType.Unknown)
    }

    private fun onJoinWithoutAuthFailure(@StringRes errorMessageResId: Int) {
        showToast(errorMessageResId)
    }

    private fun onOpenSessionSuccess(responseData: DrawingEntity) {
        // Returns without navigating if the fragment has detached by the time the open succeeds.
        val activity = activity ?: return
        startActivity(
            BoardActivity.makeIntent(activity, responseData.id, BoardOpenType.SessionLink)
        )
    }
}
