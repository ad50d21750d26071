/*
 * Entry activity that records launch statistics, decides whether a data-update step must run
 * first, and then forwards the incoming intent to the sign-in or main screen. onCreate only counts
 * the launch and logs. Routing waits for onWindowFocusChanged, which picks first-launch setup, the
 * update-data service with its dialog, or launch(). While UpdateDataDialog is attached under its
 * class-name tag, both focus changes and new intents skip routing. launch() clears the cache,
 * resends accepted docs and syncs the current account, and redirect() then picks the target
 * screen; each of its paths ends in finish().
 */
package com.zalrorex.liveboard.pages.activities

import android.content.Intent
import android.content.res.Resources
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.pages.UpdateDataDialog
import com.zalrorex.liveboard.persistence.sharedPreferences.Account
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.UpdateDataService
import com.zalrorex.liveboard.util.copyData

class LaunchActivity : AppCompatActivity(), UpdateDataDialog.Listener {

    /**
     * Settings read and written on every start: launch count, first open time, first-launch flag
     * and stored versionCode.
     */
    private val settings = SettingsPreferencesFactory.settings

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so the counters update on every creation of this activity,
        // including re-creation.
        initAppOpenData()
        // A Resources.NotFoundException from super.onCreate is caught and logged with the
        // installer package name, and startup carries on instead of crashing.
        try {
            super.onCreate(savedInstanceState)
        } catch (e: Resources.NotFoundException) {
            val name = packageManager.getInstallerPackageName(packageName)
            LogUtils.log("Installer package: $name", LaunchActivity::class.java)
            LogUtils.logException(e)
        }

        LogUtils.log("Launching app", LaunchActivity::class.java)
        LogUtils.setInstallerPackageName(packageManager.getInstallerPackageName(packageName))
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Routing runs only when the window gains focus and no UpdateDataDialog is attached under
        // its class-name tag, so a shown update dialog holds the app on this screen.
        if (hasFocus && supportFragmentManager.findFragmentByTag(UpdateDataDialog::class.java.simpleName) == null) {
            if (settings.isFirstLaunch) {
                LogUtils.log("First launch", LaunchActivity::class.java)
                initFirstLaunch()
            } else if (!startOldDataUpdateServiceIfNeeded()) {
                launch()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so redirect() and the copied intents read the new data and
        // extras.
        setIntent(intent)
        if (supportFragmentManager.findFragmentByTag(UpdateDataDialog::class.java.simpleName) == null) {
            launch()
        }
    }

    override fun onUpdateDataDialogDismiss() {
    }

    private fun initAppOpenData() {
        // Incremented on every onCreate, re-creations included.
        settings.appLaunchCount++
        val newLaunchCount = settings.appLaunchCount
        // Zero marks the time as unset, so the first recorded open time is never overwritten.
        if (settings.firstAppOpenTime == 0L) {
            settings.firstAppOpenTime = System.currentTimeMillis()
        }
    }

    private fun initFirstLaunch() {
        // The same constant that startOldDataUpdateServiceIfNeeded compares against, so after a
        // first launch that check returns false and a fresh install never starts the update
        // service.
        settings.versionCode = 5253
        settings.isFirstLaunch = false
        launch()
    }

    private fun launch() {
        // Order: the async cache clear starts, pending accepted docs are resent, then any current
        // account is registered for logging and synced before redirect picks the next screen.
        FileManager.clearCacheAsync(this)
        val accountTaskExecutor = AccountTaskExecutor.getInstance(application as LiveBoardApplication)
        accountTaskExecutor.resendAcceptedDocs()
        val currentAccount = AccountPreferencesFactory.accountsPreferences.getCurrentAccount()
        if (currentAccount != null) {
            // A null name or email is passed to logging as an empty string.
            LogUtils.setUserData(currentAccount.accountId, currentAccount.name ?: "", currentAccount.email ?: "")
            AnalyticsUtils.resetUserData()
            accountTaskExecutor.syncAccountData()
        }
        redirect(currentAccount)
    }

    /**
     * Returns true when the stored versionCode is below 5253: it starts UpdateDataService and
     * shows UpdateDataDialog under the tag that the focus and new-intent handlers check. For
     * example, stored 5200 gives true; stored 5253 gives false and the caller runs launch().
     */
    private fun startOldDataUpdateServiceIfNeeded(): Boolean {
        val oldVersionCode = settings.versionCode
        val newVersionCode = 5253
        if (oldVersionCode < newVersionCode) {
            LogUtils.log("Trying to run update data service. newVersion = $newVersionCode, oldVersion = $oldVersionCode", LaunchActivity::class.java)
            UpdateDataService.start(this)
            UpdateDataDialog.newInstance().show(supportFragmentManager, UpdateDataDialog::class.java.simpleName)
            return true
        }
        return false
    }

    private fun redirect(account: Account?) {
        val data = intent.data
        // Only a path starting with /public counts as a deep link, e.g. /public/x; null data or a
        // null path gives false.
        val isDeepLink = data?.path?.startsWith("/public") == true

        // No account, a temporary account or a public deep link all go to sign-in, with the
        // launching intent's data copied over.
        if (account == null || account.isTemporary || isDeepLink) {
            startSignInActivity()
        } else {
            val path = intent.data?.path
            // Returning from a payment page opened on top of an existing task
            if (path != null && !isTaskRoot) {
                // Paths are matched against string resources; on the canceled path this activity
                // just closes and the task below it shows again.
                if (path == getString(R.string.stripe_payment_canceled)) {
                    finish()
                    return
                } else if (path == getString(R.string.stripe_payment_completed)) {
                    // A completed payment starts an account sync tagged with TopActivity's
                    // purchase request code, so a TopActivity observing that sync can show the
                    // plan-activated dialog when it succeeds.
                    val callerData = AccountTaskExecutor.CallerData(TopActivity::class, TopActivity.TASK_REQUEST_ACCOUNT_SYNC_FOR_PURCHASED_SUBSCRIPTION)
                    AccountTaskExecutor.getInstance(application).syncAccountData(callerData)
                    finish()
                    return
                }
            }
            // Any other path, or this activity being the task root, opens MainActivity.
            startMainActivity()
        }
    }

    private fun startSignInActivity() {
        val intent = intent
        // The launching intent's data is copied into a SignInActivity intent; makeIntent is used
        // only when there is no intent.
        val newIntent = if (intent != null) intent.copyData(this, SignInActivity::class.java) else SignInActivity.makeIntent(this)
        startActivity(newIntent)
        finish()
    }

    private fun startMainActivity() {
        val intent = intent
        val newIntent = (if (intent != null) intent.copyData(this, MainActivity::class.java) else MainActivity.makeIntent(this)).apply {
            // Uploads left unfinished restart with each start of the dashboard.
            MainActivity.addRestartUploadRecordingExtra(this)
        }
        startActivity(newIntent)
        finish()
    }

}
