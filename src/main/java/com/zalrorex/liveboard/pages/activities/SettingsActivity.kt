/*
 * Settings screen that reacts to task results from two shared executors by toggling a progress
 * dialog and showing toasts, dialogs or snackbars for each task and result code. Observers are
 * attached in onStart, and then checkAccountPresence sends the user to SignInActivity whenever no
 * current account id is stored. When task 11 fails with the subscription error, a support-email
 * button asks the sync executor for a log file. The sync observer's task 35 result then opens an
 * email intent, with or without that file.
 */
package com.zalrorex.liveboard.pages.activities

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.Observer
import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.domain.TaskExecutor
import com.zalrorex.liveboard.pages.ProgressHandler
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.makeSendSupportEmailIntent
import com.zalrorex.liveboard.util.showSnackbar
import com.zalrorex.liveboard.util.showToast
import com.zalrorex.liveboard.util.startActivityIfFound
import java.io.File

@StabilityInferred(parameters = 0)
class SettingsActivity : TopActivity(), ProgressHandler {

    private lateinit var accountTaskExecutor: AccountTaskExecutor
    private lateinit var syncTaskExecutor: SyncTaskExecutor
    private lateinit var progressDialog: ProgressDialog

    /**
     * Set true when task 9 or 11 reports result 1, just before checkAccountPresence runs.
     */
    private var accountChanged = false
    /**
     * Set true when task 6 or 7 reports result 1.
     */
    private var accountModified = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtils.log("activity onCreate", SettingsActivity::class)

        setContentView(R.layout.activity_settings)

        accountTaskExecutor = AccountTaskExecutor.getInstance(application as LiveBoardApplication)
        syncTaskExecutor = SyncTaskExecutor.getInstance(application as LiveBoardApplication)

        // Non-cancelable, so the user cannot dismiss it while a task keeps reporting result 0.
        progressDialog = ProgressDialog(this, R.style.TransparentDialog)
        progressDialog.setCancelable(false)
    }

    override fun onStart() {
        super.onStart()
        LogUtils.log("activity onStart", SettingsActivity::class)
        // Observers are attached on every start, and the account check that follows redirects even
        // when the user returns to this screen.
        accountTaskExecutor = AccountTaskExecutor.getInstance(application as LiveBoardApplication)
        accountTaskExecutor.addObserver(this, accountObs, 16)
        syncTaskExecutor = SyncTaskExecutor.getInstance(application as LiveBoardApplication)
        syncTaskExecutor.addObserver(this, syncTaskObs, 13)
        checkAccountPresence()
    }

    override fun onStop() {
        super.onStop()
        LogUtils.log("activity onStop", SettingsActivity::class)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        // Other menu items are not consumed here.
        return false
    }

    override fun onBackPressed() {
        LogUtils.log("Back Pressed", SettingsActivity::class.java)
        super.onBackPressed()
    }

    private val accountObs = Observer<AccountTaskExecutor.Task> { task ->
        when (task.task) {

            // Tasks 6 to 9 handle result 1 inline and pass every other result to
            // notSuccessHandler, while task 11 handles results 0, 1 and 2 itself and ignores any
            // other result.
            6, 7 -> if (task.result == 1) {
                dismissProgress()
                accountModified = true
            } else {
                notSuccessHandler(task)
            }

            8 -> if (task.result == 1) {
                dismissProgress()
                showToast(R.string.change_password_dialog_changed)
            } else {
                notSuccessHandler(task)
            }

            9 -> if (task.result == 1) {
                dismissProgress()
                accountChanged = true
                // If the task has left no current account id, this redirects to sign-in and
                // finishes.
                checkAccountPresence()
            } else {
                notSuccessHandler(task)
            }

            11 -> when (task.result) {
                0 -> showProgress()
                1 -> {
                    dismissProgress()
                    accountChanged = true
                    checkAccountPresence()
                }
                2 -> {
                    dismissProgress()
                    // Only this error resource gets the dialog: any other non-null error becomes a
                    // toast, and a null one shows nothing.
                    if (task.errorMsgRes != null && task.errorMsgRes == R.string.error_delete_account_due_to_subscription) {
                        AlertDialog.Builder(this)
                                .setMessage(R.string.error_delete_account_due_to_subscription)
                                .setPositiveButton(R.string.button_subscriptions) { dialog: DialogInterface, which: Int ->
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions")))
                                }
                                .setNeutralButton(R.string.navigation_button_email_support) { dialog: DialogInterface, which: Int ->
                                    LogUtils.log("Write support email clicked", SettingsActivity::class.java)
                                    // The email is not started here, because the log file result
                                    // comes back through syncTaskObs as task 35.
                                    syncTaskExecutor.generateLogFile()
                                }
                                .show()
                    } else if (task.errorMsgRes != null) {
                        showToast(task.errorMsgRes!!, true)
                    }
                }
            }
        }
    }

    private val syncTaskObs = Observer<SyncTaskExecutor.Task> { task ->
        when (task.task) {
            // Result 1 carries the generated File in data, result 2 sends the email without an
            // attachment, and other results do nothing.
            35 -> when (task.result) {
                1 -> {
                    startSendSupportEmail(task.data as File)
                }
                2 -> {
                    startSendSupportEmail(null)
                }
            }
        }
    }

    /**
     * Result 2 dismisses progress and shows errorMsgRes as a toast when it is present, result 0
     * shows progress, and any other result changes nothing.
     */
    private fun notSuccessHandler(task: TaskExecutor.Task) {
        if (task.result == 2) {
            dismissProgress()
            if (task.errorMsgRes != null) {
                showToast(task.errorMsgRes!!)
            }
        } else if (task.result == 0) {
            showProgress()
        }
    }

    private fun checkAccountPresence() {
        if (SettingsPreferencesFactory.settings.currentAccountId == null) {
            val intent = SignInActivity.makeIntent(this)
            // NEW_TASK with CLEAR_TASK removes the current task, so the back button cannot return
            // to settings without an account.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finish()
        }
    }

    override fun showProgress() {
        // Checking isShowing makes repeated result 0 reports harmless.
        if (!progressDialog.isShowing) progressDialog.show()
    }

    override fun dismissProgress() {
        if (progressDialog.isShowing) progressDialog.dismiss()
    }

    /**
     * Falls back to a snackbar when startActivityIfFound reports that no app could take the email
     * intent.
     */
    private fun startSendSupportEmail(availableLogFile: File?) {
        if (!startActivityIfFound(makeSendSupportEmailIntent(availableLogFile), this))
            showSnackbar(R.string.warning_send_message_app_not_found, null, true)
    }
}
