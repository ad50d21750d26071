/*
 * Runs the sign-in screen. On creation it either sends a public link taken from the launch
 * intent's path off for validation, or opens the authentication fragment. Account and session task
 * events then drive a modal progress dialog and decide where the user goes next. Every successful
 * sign-in ends in retrieveResult, which either hands the launch intent back to the caller or
 * starts MainActivity. Google sign-in runs from the helper's auth code to signInWithGoogle and on
 * to a task 2 event, which may first show a terms dialog whose dismissal callback resumes the
 * routing.
 */
package com.zalrorex.liveboard.pages.activities

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.ActivitySignInBinding
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.network.data.PublicLinkJoinDto
import com.zalrorex.liveboard.pages.authentication.AuthenticationFragment
import com.zalrorex.liveboard.pages.authentication.AuthenticationVariantsFragment
import com.zalrorex.liveboard.pages.authentication.AuthenticationViewModel
import com.zalrorex.liveboard.pages.dialogs.TermsAndConditionsDialog
import com.zalrorex.liveboard.pages.extensions.collect
import com.zalrorex.liveboard.pages.extensions.openFragment
import com.zalrorex.liveboard.pages.fragments.JoinSessionFragment
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.util.GoogleSignInHelper
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.getColorFromAttribute
import com.zalrorex.liveboard.util.copyData
import com.zalrorex.liveboard.util.hasNetworkConnection
import com.zalrorex.liveboard.util.registerFragmentLifecycleLogger
import com.zalrorex.liveboard.util.showSnackbar
import com.zalrorex.liveboard.util.showToast

/**
 * Hosts authentication fragments and acts as the listener for both the auth-variants fragment and
 * the terms dialog, so both call back into this activity.
 */
class SignInActivity : AppCompatActivity(), AuthenticationVariantsFragment.Listener,
    TermsAndConditionsDialog.Listener {

    /**
     * roleOfSignUpUser on this view model is passed to Google sign-in and attached to every "Sign
     * Up" analytics event.
     */
    internal val viewModel by viewModels<AuthenticationViewModel>()

    /**
     * Stays null until onCreate inflates the layout; showProgress does nothing while it is null.
     */
    private var binding: ActivitySignInBinding? = null
    /**
     * Assigned in initDialog; all show and dismiss calls check isShowing first, so repeated start
     * or finish events neither stack the dialog nor dismiss a hidden one.
     */
    private lateinit var mProgressDialog: Dialog
    private lateinit var googleSignInHelper: GoogleSignInHelper

    private lateinit var mAccountTaskExecutor: AccountTaskExecutor
    private lateinit var sessionTaskExecutor : SessionTaskExecutor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtils.log(this, "activity onCreate")
        registerFragmentLifecycleLogger()
        // The lock comes from a boolean resource, so it can differ between resource
        // configurations.
        if (resources.getBoolean(R.bool.sign_in_screen_portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        binding = ActivitySignInBinding.inflate(layoutInflater).also {
            setContentView(it.root)
        }

        // Fetched with the application context rather than this activity; the observer added here
        // is removed again in onDestroy.
        mAccountTaskExecutor = AccountTaskExecutor.getInstance(application)
        mAccountTaskExecutor.addObserver(
            this, mAccountObs,
            16
        )

        sessionTaskExecutor = SessionTaskExecutor.getInstance(application)
        sessionTaskExecutor.addObserver(this,sessionTaskObs)

        setStatusBarColor()
        initDialog()
        initGoogleSignIn()

        // With a public link, the start fragment is chosen later by the task 31 outcome. Without
        // one, AuthenticationFragment opens only on a fresh start, because after recreation the
        // fragment manager restores the fragment that was already shown.
        getPublicLink()?.also {
            validatePublicLink(it)

        } ?: run {
            if (savedInstanceState == null) {
                initStartDestination()
            }
        }

    }

    /**
     * Removes both observers, matching the two registrations made in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        mAccountTaskExecutor.removeObserver(this, mAccountObs)
        sessionTaskExecutor.removeObserver(this,sessionTaskObs)
    }

    private fun initStartDestination() {
        supportFragmentManager.openFragment(R.id.login_fragment_container, AuthenticationFragment())
    }

    private fun setStatusBarColor() {
        val color = getColorFromAttribute(R.attr.colorBG2)
        window.statusBarColor = color
    }

    private fun initDialog() {
        // Not cancelable by back or outside touch, so it closes only through hideProgress.
        mProgressDialog = ProgressDialog(this, R.style.TransparentDialog)
        mProgressDialog.setCancelable(false)
        mProgressDialog.setCanceledOnTouchOutside(false)
    }

    private fun initGoogleSignIn() {
        googleSignInHelper = GoogleSignInHelper(this)
        // Null codes are ignored, so only a real auth code starts the Google sign-in task.
        googleSignInHelper.authCode.collect(this) { code ->
            code ?: return@collect

            mAccountTaskExecutor.signInWithGoogle(code, viewModel.roleOfSignUpUser)
        }
    }

    override fun onStart() {
        super.onStart()
        LogUtils.log(this, "activity onStart")
    }

    override fun onStop() {
        super.onStop()
        LogUtils.log(this, "activity onStop")
    }

    // Task results: 0 - started, 1 - success, 2 - failed
    private val mAccountObs = Observer<AccountTaskExecutor.Task> {
        // Task 5 only switches the progress dialog on and off and returns before any routing.
        if (it.task == 5) {
            when (it.result) {
                0 -> {
                    showProgress()
                    return@Observer
                }
                1 -> {
                    hideProgress()
                    return@Observer
                }
                2 -> {
                    hideProgress()
                    return@Observer
                }
            }
        }

        // Email sign-in (1) or email sign-up (4)
        if (it.task == 1 || it.task == 4) {
            when (it.result) {
                0 -> {
                    showProgress()
                    return@Observer
                }
                1 -> {
                    hideProgress()
                    initMixpanelUserAndSuperProperties()
                    // Only task 4 counts as a new account. For example, task 4 with result 1 logs
                    // "Sign Up" with the role, then retrieveResult(true) starts MainActivity with
                    // EXTRA_IS_FROM_SIGNUP set to true, unless the caller asked for a returned
                    // result.
                    val recentlySignedUp = when (it.task) {
                        1 -> {
                            MixpanelService.logEvent("Sign In", "method", "Email")
                            false
                        }
                        4 -> {
                            MixpanelService.logEvent("Sign Up") {
                                addParam("method", "Email")
                                addParam("role", viewModel.roleOfSignUpUser)
                            }
                            true
                        }
                        else -> {
                            false
                        }
                    }
                    retrieveResult(recentlySignedUp)
                    return@Observer
                }
                2 -> {
                    hideProgress()
                    return@Observer
                }
            }
        }

        // Google sign-in; data tells whether a new account was created
        if (it.task == 2) {
            when (it.result) {
                0 -> {
                    showProgress()
                }
                1 -> {
                    hideProgress()
                    initMixpanelUserAndSuperProperties()
                    var recentlySignedUp = false
                    // With null data no analytics event is logged and the sign-in is treated as
                    // not new.
                    if (it.data != null) {
                        recentlySignedUp = it.data as Boolean
                        if (recentlySignedUp) {
                            MixpanelService.logEvent("Sign Up") {
                                addParam("method", "Google")
                                addParam("role", viewModel.roleOfSignUpUser)
                            }
                        } else {
                            MixpanelService.logEvent("Sign In", "method", "Google")
                        }
                    }

                    // When the terms dialog is shown, routing waits until the dialog reports its
                    // dismissal with the same flag.
                    if (!checkAndShowTermsAndConditionsDialog(recentlySignedUp)) {
                        retrieveResult(recentlySignedUp)
                    }
                }
                2 -> {
                    hideProgress()
                    // A failure shows a toast only when the task carries a message resource.
                    it.errorMsgRes?.also { msgRes ->
                        showToast(msgRes)
                    }
                }
            }
        }

        // These two tasks only toggle the progress dialog.
        if (it.task == 29 || it.task == 30) {
            when (it.result) {
                0 -> {
                    showProgress()
                    return@Observer
                }
                1 -> {
                    hideProgress()
                    return@Observer
                }
                2 -> {
                    hideProgress()
                    return@Observer
                }
            }
        }

        // Public link validation
        if(it.task == 31){
            when(it.result){
                0 -> {
                    showProgress()
                    return@Observer
                }
                1 -> {
                    // Here data must be a PublicLinkJoinDto; the success handler also hides the
                    // progress dialog.
                    onValidatePublicLinkSuccess(it.data as PublicLinkJoinDto)
                    return@Observer
                }
                2 -> {
                    hideProgress()
                    // When validation fails, the normal start fragment opens instead, so the
                    // screen is not left empty.
                    initStartDestination()
                    return@Observer
                }
            }
        }

    }

    /**
     * A fragment is popped only when more than one entry is on the back stack; otherwise the
     * activity closes.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount > 1) {
            super.onBackPressed()
        } else {
            finish()
        }
    }

    override fun continueWithGoogle() {
        // Without a network connection a snackbar is shown and authorization never starts.
        if (!hasConnectionOrShowMsg()) {
            return
        }

        googleSignInHelper.
        startAuthorization()
    }

    /**
     * Returns the binding, or null when the layout is not inflated, in which case the dialog is
     * not shown.
     */
    private fun showProgress(): ActivitySignInBinding?{
        return binding?.run {
            if (!mProgressDialog.isShowing) {
                mProgressDialog.show()
            }
            this
        }
    }

    private fun hideProgress() {
        if (mProgressDialog.isShowing) {
            mProgressDialog.dismiss()
        }
    }

    private fun hasConnectionOrShowMsg(): Boolean {
        return if (!hasNetworkConnection()) {
            showSnackbar(R.string.error_no_connection)
            false
        } else {
            true
        }
    }

    /**
     * Resumes the routing that the Google success branch deferred while the terms dialog was open.
     */
    override fun onTermsAndConditionsDialogDismissed(recentlySignedUp: Boolean) {
        retrieveResult(recentlySignedUp)
    }

    /**
     * Returns true, and so blocks immediate routing, only when a current account exists and its
     * docsToAccept is non-null.
     */
    private fun checkAndShowTermsAndConditionsDialog(recentlySignedUp: Boolean): Boolean {
        val account = AccountPreferencesFactory.accountsPreferences.getCurrentAccount()
        if (account == null) {
            return false
        }

        if (account.docsToAccept == null) {
            return false
        }

        TermsAndConditionsDialog.newInstance(recentlySignedUp)
            .show(supportFragmentManager, TermsAndConditionsDialog::class.java.simpleName)
        return true
    }

    private fun initMixpanelUserAndSuperProperties() {
        with(MixpanelService) {
            updateUserData(application)
            updateSuperProperties(application)
        }
    }

    /**
     * If the launching intent has EXTRA_RETURN set to true, that same intent is returned as
     * RESULT_OK and the activity finishes. Otherwise MainActivity is started.
     */
    private fun retrieveResult(successFromSignUp: Boolean) {
        val data = intent

        if (data != null && data.getBooleanExtra(EXTRA_RETURN, false)) {
            setResult(RESULT_OK, data)
            finish()
        } else {
            startMainActivity(successFromSignUp)
        }
    }

    /**
     * Starts from a copy of the launch intent's data when there is one, then adds the sign-up flag
     * before finishing this screen.
     */
    private fun startMainActivity(successFromSignUp: Boolean) {
        val intent = if (getIntent() != null) {
            getIntent().copyData(this,MainActivity::class.java)
        }else{
            Intent(this, MainActivity::class.java)
        }

        intent.putExtra(EXTRA_IS_FROM_SIGNUP, successFromSignUp)
        startActivity(intent)
        finish()
    }


    /**
     * Returns the whole path when it begins with the configured public link path, and null for an
     * intent with no data, no path or another prefix. If that resource were "/join", the path
     * "/join/ab" would return "/join/ab".
     */
    private fun getPublicLink(): String? {
        val link = intent.data?:return null
        val linkPath = link.path?:return null
        val supportedPath = getString(R.string.public_link_path)

        if (linkPath.startsWith(supportedPath)){
            return linkPath
        }

        return null
    }

    private fun validatePublicLink(publicLink: String){
        mAccountTaskExecutor.validatePublicLink(publicLink)
    }


    /**
     * An overload of the sign-in routing that opens MainActivity straight into the given session
     * instead of copying the launch intent.
     */
    private fun startMainActivity(sessionId:String){
        startActivity(MainActivity.makeJoinSessionIntent(this,sessionId,true))
        finish()
    }

    /**
     * JoinSessionFragment reads the session code from the "code" argument.
     */
    private fun navigateToJoinSessionFragment(sessionCode:String){
        val fragment = JoinSessionFragment().apply {
            arguments = bundleOf("code" to sessionCode)
        }

        supportFragmentManager.openFragment(R.id.login_fragment_container,fragment)
    }

    /**
     * Only session task 5 is handled, and only to toggle the progress dialog.
     */
    private val sessionTaskObs = Observer<SessionTaskExecutor.Task> {
        if (it.task == 5){
            when(it.result){
                0 -> {
                    showProgress()
                    return@Observer
                }
                1 -> {
                    hideProgress()
                    return@Observer
                }
                2 -> {
                    hideProgress()
                    return@Observer
                }
            }
        }
    }


    /**
     * A non-temporary current account joins the session directly. A missing or temporary account
     * is sent to the join fragment with the session code.
     */
    private fun onValidatePublicLinkSuccess(data: PublicLinkJoinDto){
        hideProgress()
        val account = AccountPreferencesFactory.accountsPreferences.getCurrentAccount()
        if (account != null && !account.isTemporary){
            startMainActivity(data.sessionId)
        }else{
            navigateToJoinSessionFragment(data.code)
        }
    }

    companion object {
        /**
         * Key a caller sets to true to get the launch intent back as the result instead of being
         * sent on to MainActivity.
         */
        const val EXTRA_RETURN = "extra.return"
        /**
         * Put on the MainActivity intent to tell whether the sign-in created a new account.
         */
        const val EXTRA_IS_FROM_SIGNUP = "extra.is_from_sign_up"

        /**
         * The nullable context is passed as is to the Intent constructor.
         */
        fun makeIntent(context: Context?) = Intent(context, SignInActivity::class.java)
    }


}
