/*
 * Signs an address up on the backend, then signs up again with the same address through the
 * sign-in screen's form and a different password. The server's refusal must appear as the email
 * error. No activity may be started and no current account may be stored.
 */
package com.zalrorex.liveboard.authentication

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver.click
import com.zalrorex.liveboard.authentication.ScreenDriver.nextStarted
import com.zalrorex.liveboard.authentication.ScreenDriver.shows
import com.zalrorex.liveboard.authentication.ScreenDriver.type
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps.signInScreen
import com.zalrorex.liveboard.authentication.Steps.signUpOnBackend
import com.zalrorex.liveboard.authentication.Steps.text
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import localbackend.LocalBackend
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Signing up with an email that has an account already: the server refuses it, the email field says so. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TakenEmailRuleTest {
    @Test
    fun takenEmailShowsTheEmailError() {
        LocalBackend.start(Steps.app)
        // The taken address already exists on the server before the screen is opened.
        signUpOnBackend("ann@example.com", "secret123")
        val signIn = signInScreen()
        click(signIn, text(R.string.sign_up))
        click(signIn, text(R.string.continue_with_email))
        type(signIn, 0, "Ann")
        type(signIn, 1, "Lee")
        type(signIn, 2, "ann@example.com")
        // The password differs from the first sign-up; the refusal still comes because the address
        // is taken.
        type(signIn, 3, "other-secret1")
        click(signIn, text(R.string.sign_up))
        // Awaited, because the refusal comes from the server; the error shown is
        // error_invalid_email_address.
        assertTrue(waitFor { shows(signIn, text(R.string.error_invalid_email_address)) })
        assertNull(nextStarted())
        // A refused sign-up leaves no current account in the preferences.
        assertNull(AccountPreferencesFactory.accountsPreferences.getCurrentAccount())
    }
}
