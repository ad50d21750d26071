/*
 * Signs an account up on the backend and drives the sign-in screen through log in, continue with
 * email and forgot password. It then types that account's email and taps the reset button. The
 * test passes when the screen shows a text containing the address and the local backend's outbox
 * holds a reset mail to it.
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

/** Forgot password sends the reset email and says so. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ResetPasswordJobTest {
    /**
     * Each test starts the local backend on the Robolectric application before it touches any
     * screen.
     */
    @Before
    fun startBackend() {
        LocalBackend.start(Steps.app)
    }

    @Test
    fun forgotPasswordSendsTheResetEmail() {
        // The account must exist before the reset is asked for; at the task level, an unknown
        // address gets error_no_account_with_this_email instead.
        signUpOnBackend("ann@example.com", "secret123")
        val signIn = signInScreen()
        click(signIn, text(R.string.log_in))
        click(signIn, text(R.string.continue_with_email))
        click(signIn, text(R.string.sign_in_fragment_button_forgot_password))
        // type sorts the input fields by their top edge, so 0 is the topmost field on the reset
        // form.
        type(signIn, 0, "ann@example.com")
        click(signIn, text(R.string.reset_password_button))
        // Matched by containment rather than a resource string, because the confirmation embeds
        // the address; waitFor allows for the backend round trip.
        assertTrue(waitFor { ScreenDriver.texts(signIn).any { it.contains("ann@example.com") } })
        // The subject check is case-sensitive and looks for "Reset".
        assertTrue(LocalBackend.state.outbox.any { it.to == "ann@example.com" && it.subject.contains("Reset") })
    }
}
