/*
 * Acts as the entry screen. It checks that the install is complete, runs first-launch or
 * version-update setup, starts background work, then forwards to onboarding, sign-in or the main
 * screen and finishes. onCreate only checks for missing splits and shows a reinstall dialog if any
 * are missing. Routing happens in onWindowFocusChanged once the window gains focus. Both
 * missingRequiredSplits and the presence of UpdateDataDialog, found by its class simple name used
 * as a tag, gate every route from focus; onNewIntent routes again with the current first-launch
 * flag unless that dialog is present.
 */
package com.zalrorex.liveboard.pages

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory
import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.pages.activities.MainActivity
import com.zalrorex.liveboard.persistence.AccountPreferences
import com.zalrorex.liveboard.persistence.GeneralPreferences
import com.zalrorex.liveboard.services.AnalyticsScreenRecordingService
import com.zalrorex.liveboard.services.DefaultBoardsCreatorService
import com.zalrorex.liveboard.util.AnalyticsUtils
import com.zalrorex.liveboard.util.IntentUtils
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.UpdateDataService

class LaunchActivity : AppCompatActivity(), UpdateDataDialog.Listener {

    /**
     * Set in onCreate and read in onWindowFocusChanged, so that an incomplete install never routes
     * anywhere.
     */
    private var missingRequiredSplits = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate; a true result means required splits are missing, and it
        // blocks all later routing.
        missingRequiredSplits = MissingSplitsManagerFactory.create(this)
            .disableAppIfMissingRequiredSplits()
        if (missingRequiredSplits) {
            LogUtils.log("Missing required splits", LaunchActivity::class.java)
            LogUtils.logException(IllegalStateException("App isn't fully installed."));
        }
        // A missing resource during super.onCreate is logged together with the installer name and
        // not rethrown, so the split dialog below can still appear.
        try {
            super.onCreate(savedInstanceState)
        } catch (e: Resources.NotFoundException) {
            LogUtils.log(
                "Installer package: ${packageManager.getInstallerPackageName(packageName)}",
                LaunchActivity::class.java
            )
            LogUtils.logException(e)
        }
        // Below API 23 the screen is locked to portrait.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        if (missingRequiredSplits) {
            AlertDialog.Builder(this)
                .setTitle(R.string.installation_failed_title)
                .setMessage(R.string.installation_failed_msg)
                .setPositiveButton(R.string.installation_failed_button_reinstall,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface?, i: Int) {
                            // Opens the store link if an app can handle it; otherwise it shows a
                            // toast and closes the activity.
                            val url = getString(R.string.play_store_url)
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = Uri.parse(url)
                            if (IntentUtils.ensureApplication(this@LaunchActivity, intent)) {
                                startActivity(intent)
                            } else {
                                Toast.makeText(
                                    this@LaunchActivity,
                                    R.string.warning_open_url_app_not_found, Toast.LENGTH_LONG
                                ).show()
                                finish()
                            }
                        }
                    })
                .setNegativeButton(R.string.close,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface?, i: Int) {
                            finish()
                        }
                    })
                .show()
            // Returns early so the launch log and the installer name below are skipped.
            return;
        }

        LogUtils.log("Launching app", LaunchActivity::class.java)
        LogUtils.setInstallerPackageName(packageManager.getInstallerPackageName(packageName))
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!hasFocus)
            return;
        // Focus can come back many times, for example after a dialog closes; the tag check keeps
        // routing from running while UpdateDataDialog is showing.
        if (!missingRequiredSplits && supportFragmentManager.findFragmentByTag(UpdateDataDialog::class.java.simpleName) == null) {
            if (GeneralPreferences.FIRST_LAUNCH.get(this)) {
                LogUtils.log("First launch", LaunchActivity::class.java)
                initFirstLaunch()
            } else {
                // Routes right away only when no update was needed; otherwise routing waits while
                // the update dialog is shown.
                if (!startOldDataUpdateServiceIfNeeded()) {
                    launch(false)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Stores the new intent so the start methods below copy its data.
        setIntent(intent)
        if (supportFragmentManager.findFragmentByTag(UpdateDataDialog::class.java.simpleName) == null) {
            launch(GeneralPreferences.FIRST_LAUNCH.get(this))
        }
    }

    private fun initFirstLaunch() {
        // Writes the same 5100 that startOldDataUpdateServiceIfNeeded compares against, so a fresh
        // install skips the update path. FIRST_LAUNCH is cleared before launch(true), so later
        // focus changes take the normal path.
        GeneralPreferences.ACCOUNT_REQUIRED.set(this, true);
        GeneralPreferences.WHATS_NEW_VERSION_CODE.set(this, 5100);
        GeneralPreferences.VERSION_CODE.set(this, 5100);
        GeneralPreferences.FIRST_LAUNCH.set(this, false);
        launch(true);
    }

    private fun launch(firstLaunch: Boolean) {
        FileManager.clearCacheAsync(this)
        // Read once, so the account block and the routing below agree.
        val hasAccount = GeneralPreferences.CURRENT_ACCOUNT.get(application) != null
        val scheduler = AccountTaskExecutor.getInstance(application as LiveBoardApplication)
        scheduler.resendFeedback()
        scheduler.resendAcceptedDocs()

        startService(
            AnalyticsScreenRecordingService.getIntent(
                this, firstLaunch
            )
        )

        // Default boards are created only on the first launch, and only if that download has not
        // finished.
        if (firstLaunch && !GeneralPreferences.DEFAULT_CONTENT_DOWNLOAD_FINISHED.get(this)) {
            startService(Intent(this, DefaultBoardsCreatorService::class.java))
        }

        if (hasAccount) {
            val acc = AccountPreferences.current(this)!!
            val uid = acc.accountId
            // A missing name or email becomes an empty string before it reaches LogUtils.
            val name = acc.name.get(this) ?: ""
            val email = acc.email.get(this) ?: ""
            LogUtils.setUserData(uid, name, email)
            AnalyticsUtils.resetUserData(this)
            scheduler.syncAccountData()
        }
        
        // The order sets precedence: onboarding when SHOW_ON_BOARDING_ENABLED is false, then
        // sign-in when there is no account and one is required, otherwise the main screen.
        if (!GeneralPreferences.SHOW_ON_BOARDING_ENABLED.get(this)) {
            startOnBoardingActivity()
        } else if (!hasAccount && GeneralPreferences.ACCOUNT_REQUIRED.get(this)) {
            startSignInActivity()
        } else {
            startMainActivity()
        }
    }

    private fun startOldDataUpdateServiceIfNeeded(): Boolean {
        val oldVersion = GeneralPreferences.VERSION_CODE.get(this)
        val newVersion = 5100
        // Example: a stored 5000 against 5100 starts the update service and dialog and returns
        // true; a stored 5100 or higher returns false, so the caller launches directly.
        if (oldVersion >= newVersion) {
            return false;
        }
        LogUtils.log(
            "Trying to run update data service. newVersion = $newVersion, oldVersion = $oldVersion",
            LaunchActivity::class.java
        )
        UpdateDataService.start(this)
        UpdateDataDialog.newInstance().show(supportFragmentManager, UpdateDataDialog::class.java.simpleName)
        return true
    }

    /**
     * Nothing runs here; routing is left to onWindowFocusChanged, which checks for the dialog's
     * tag.
     */
    override fun onUpdateDataDialogDismiss() {
    }

    private fun startOnBoardingActivity() {
        // Copies the launch intent's data into the next screen when an intent exists, then
        // finishes so Back does not return here.
        startActivity(
            if (intent != null)
                IntentUtils.copyIntentData(intent, this, OnBoardingActivity::class.java)
            else
                OnBoardingActivity.makeIntent(this)
        )
        finish()
    }

    private fun startSignInActivity() {
        startActivity(
            if (intent != null)
                IntentUtils.copyIntentData(intent, this, SignInActivity::class.java)
            else
                SignInActivity.makeIntent(this)
        )
        finish()
    }

    private fun startMainActivity() {
        val intent = if (intent != null)
            IntentUtils.copyIntentData(intent, this, MainActivity::class.java)
        else
            MainActivity.makeIntent(this).also { MainActivity.addRestartUploadRecordingExtra(it) }
        startActivity(intent)
        finish()
    }
}
