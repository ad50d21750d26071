/*
 * Drives a sign-up through Google against the local backend. Setup adds a fake browser for AppAuth
 * to open the authorization page in. The test taps through sign-in, fetches the page from the
 * backend for its redirect, and routes the redirect through AppAuth's receiver and management
 * activities. It then hands their result to the sign-in activity, accepts the terms, and checks
 * the main screen opens as a sign-up for the new account.
 */
package com.zalrorex.liveboard.authentication

import android.content.Intent
import android.content.IntentFilter
import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver.click
import com.zalrorex.liveboard.authentication.ScreenDriver.nextStarted
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps.app
import com.zalrorex.liveboard.authentication.Steps.signInScreen
import com.zalrorex.liveboard.authentication.Steps.text
import com.zalrorex.liveboard.authentication.Steps.waitForStarted
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import localbackend.LocalBackend
import net.openid.appauth.AuthorizationManagementActivity
import net.openid.appauth.RedirectUriReceiverActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

/** Continue with Google signs the user up through Google's authorization. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GoogleJobTest {
    @Before
    fun startBackend() {
        LocalBackend.start(app)
        Steps.device()
        // Registers the account with the backend before the test requests authorization.
        LocalBackend.addGoogleAccount("gina@example.com", "Gina")
        // A browser on the device, which AppAuth opens the authorization page in
        val browser = ComponentName("com.android.chrome", "Browser")
        val packages = shadowOf(app.packageManager)
        // Installs a package entry with a signature and application info, which together with the
        // activity and filter below lets package queries find a browser.
        packages.installPackage(PackageInfo().apply { packageName = browser.packageName; signatures = arrayOf(Signature("00")); applicationInfo = ApplicationInfo().apply { packageName = browser.packageName } })
        packages.addActivityIfNotPresent(browser)
        // Matches VIEW intents in the BROWSABLE category for http and https, the shape of the
        // authorization request.
        packages.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("http"); addDataScheme("https") })
    }

    @Test
    fun continueWithGoogle() {
        val signIn = signInScreen()
        // Sign up has to be tapped before the Google button is used.
        click(signIn, text(R.string.sign_up))
        click(signIn, text(R.string.continue_with_google))

        // AppAuth's activity opens the browser on Google's (the backend's) authorization page
        val authRequest = waitForStarted(AuthorizationManagementActivity::class.java.name)
        // Robolectric does not run started activities, so the captured intent is turned into
        // AppAuth's activity by hand.
        val management = Robolectric.buildActivity(AuthorizationManagementActivity::class.java, authRequest).setup()
        // The next started intent is the browser view of the authorization URL.
        val page = nextStarted()!!
        val connection = URL(page.data.toString()).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header keeps the redirect URI the browser
        // would hand to the app.
        connection.instanceFollowRedirects = false
        val redirect = Uri.parse(connection.getHeaderField("Location"))

        // The browser hands the redirect back to the app
        Robolectric.buildActivity(RedirectUriReceiverActivity::class.java, Intent(Intent.ACTION_VIEW, redirect)).setup()
        // The receiver starts the management activity again; delivering that intent lets it finish
        // with the outcome.
        management.newIntent(nextStarted()!!).resume()
        val result = shadowOf(management.get())
        // Passes AppAuth's result code and intent to the sign-in activity as the answer to its
        // original request.
        shadowOf(signIn).receiveResult(authRequest, result.resultCode, result.resultIntent)

        // A new account accepts the terms, then the main screen opens
        assertTrue(waitFor { ShadowDialog.getLatestDialog() is AlertDialog })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The terms dialog must be accepted before this is reached, since the main screen only
        // opens afterwards.
        val main = waitForStarted(Steps.MAIN)
        assertTrue(main.getBooleanExtra(Steps.EXTRA_IS_FROM_SIGNUP, false))
        // The current account must be the one the backend authorized.
        assertEquals("gina@example.com", AccountPreferencesFactory.accountsPreferences.getCurrentAccount()?.email)
    }
}
