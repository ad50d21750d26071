/*
 * Takes one account through sign-out and account deletion against the local backend, driving the
 * real screens through SettingsScreens. It signs out from settings, then checks the sign-in screen
 * and the cleared token. It signs back in on that same sign-in screen and tries deletion twice:
 * first while a Google purchase is on record, which must show the subscription error and keep the
 * user, then after the subscription is stopped, which must return to sign-in with the user gone
 * from the backend.
 */
package com.zalrorex.liveboard.settings

import android.app.Activity
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.ScreenDriver.shows
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.authentication.Steps.backend
import com.zalrorex.liveboard.authentication.Steps.text
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.plans.PlansSteps
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.settings.SettingsScreens.dashboard
import com.zalrorex.liveboard.settings.SettingsScreens.openSettings
import com.zalrorex.liveboard.settings.SettingsScreens.signIn
import com.zalrorex.liveboard.settings.SettingsScreens.tap
import com.zalrorex.liveboard.settings.SettingsScreens.texts
import com.zalrorex.liveboard.settings.SettingsScreens.view
import localbackend.LocalBackend
import org.json.JSONObject
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Sign out from settings lands on the sign-in screen with the token cleared; deleting the
 * account with a reason is refused while a subscription runs, then the account is gone.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SignOutDeleteAccountJobTest {
    @Before
    fun startBackend() {
        LocalBackend.start(Steps.app)
    }

    /** The screen settings send the user to once the account is gone: the sign-in screen. */
    private fun signInScreenShown(): Activity {
        val intent = Steps.waitForStarted(Steps.SIGN_IN)
        // The settings activity finished when it sent the user away; destroying it here keeps it
        // from lingering under the sign-in screen.
        SettingsScreens.destroyFinished()
        val signIn = ScreenDriver.start(intent)
        assertTrue(waitFor { shows(signIn, text(R.string.log_in)) })
        // A null current account id shows that the app no longer has a signed-in account.
        assertNull(SettingsPreferencesFactory.settings.currentAccountId)
        return signIn
    }

    @Test
    fun signOutThenDeleteTheAccount() {
        PlansSteps.account("ann@example.com")
        // This token comes from a sign-in made straight to the backend, apart from the app's
        // session. The payment and subscription calls below run with it after the app has signed
        // out.
        val webToken = backend("POST", "auth/sign-in", JSONObject().put("email", "ann@example.com").put("password", "secret123")).getString("accessToken")
        dashboard("ann@example.com")
        // The id is kept so that the stored account can be checked once sign-out has cleared its
        // token.
        val accountId = SettingsPreferencesFactory.settings.currentAccountId!!
        openSettings()
        tap(text(R.string.sign_out))
        tap(view(R.id.primary_button))
        val signInScreen = signInScreenShown()
        assertNull(AccountPreferencesFactory.accountsPreferences.getAccount(accountId).authToken)

        // Google Play hands the plan's purchase to the backend, then the account asks to be deleted
        backend("POST", "payment/google", JSONObject().put("purchaseToken", "token-1").put("productId", "liveboard.pro.monthly"), webToken)
        // Signs in again on the sign-in screen that sign-out left open, not on a new one from the
        // launcher.
        ScreenDriver.start(signIn("ann@example.com", signIn = signInScreen))
        openSettings()
        tap(text(R.string.pref_delete_account))
        // android.R.id.button1 is a platform dialog's positive button; after it, the list of
        // reasons must show.
        tap(view(android.R.id.button1))
        assertTrue(waitFor { texts().contains("It is too expensive") })
        tap("It is too expensive")
        tap(view(android.R.id.button1))
        assertTrue(waitFor { texts().contains(text(R.string.error_delete_account_due_to_subscription)) })
        // A refused deletion must leave the user on the backend.
        assertNotNull(LocalBackend.state.userByEmail("ann@example.com"))

        // Back must close the error, leaving settings on screen for the second attempt.
        SettingsScreens.back()
        assertTrue(texts().none { it == text(R.string.error_delete_account_due_to_subscription) })
        backend("POST", "me/subscription/stop", token = webToken)
        tap(text(R.string.pref_delete_account))
        tap(view(android.R.id.button1))
        assertTrue(waitFor { texts().contains("It is too expensive") })
        tap("It is too expensive")
        tap(view(android.R.id.button1))
        // signInScreenShown checks the cleared account id again, this time after a deletion.
        signInScreenShown()
        assertNull(LocalBackend.state.userByEmail("ann@example.com"))
    }
}
