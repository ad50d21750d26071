/*
 * Signs an account up on the backend, then logs in through the sign-in screen's email form. The
 * first attempt uses a wrong password and must show the invalid email-or-password error without
 * starting anything. Retyping only the password then leads to MainActivity, which is marked as not
 * coming from sign-up, and the account is stored as current.
 */
package com.zalrorex.liveboard.authentication

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver.click
import com.zalrorex.liveboard.authentication.ScreenDriver.nextStarted
import com.zalrorex.liveboard.authentication.ScreenDriver.shows
import com.zalrorex.liveboard.authentication.ScreenDriver.type
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps.launch
import com.zalrorex.liveboard.authentication.Steps.signInScreen
import com.zalrorex.liveboard.authentication.Steps.signUpOnBackend
import com.zalrorex.liveboard.authentication.Steps.text
import com.zalrorex.liveboard.authentication.Steps.waitForStarted
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import localbackend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Sign in with email; a wrong password shows the error. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SignInJobTest {
    /**
     * Each test starts the local backend before any screen is built.
     */
    @Before
    fun startBackend() {
        LocalBackend.start(Steps.app)
    }

    @Test
    fun signInWithEmail() {
        signUpOnBackend("ann@example.com", "secret123")
        val signIn = signInScreen()
        click(signIn, text(R.string.log_in))
        click(signIn, text(R.string.continue_with_email))
        type(signIn, 0, "ann@example.com")
        // Field 1 is the second input from the top, the password.
        type(signIn, 1, "wrong-password")
        click(signIn, text(R.string.log_in))
        // The password is checked by the backend, so the error is awaited rather than read at
        // once.
        assertTrue(waitFor { shows(signIn, text(R.string.error_invalid_email_or_password)) })
        assertNull(nextStarted())

        // The email typed into field 0 is kept; only the password is replaced.
        type(signIn, 1, "secret123")
        click(signIn, text(R.string.log_in))
        // Takes recorded intents off the queue until one is MainActivity, within ten seconds.
        val main = waitForStarted(Steps.MAIN)
        // The default passed here is true, so a false result proves the extra is present and set
        // to false.
        assertEquals(false, main.getBooleanExtra(Steps.EXTRA_IS_FROM_SIGNUP, true))
        assertEquals("ann@example.com", AccountPreferencesFactory.accountsPreferences.getCurrentAccount()?.email)
    }
}
