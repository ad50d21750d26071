/*
 * Drives the sign-up form on the sign-in screen through three attempts. An empty form shows the
 * required-field error, and an address without "@" shows the invalid-email error. Correcting only
 * the email then leads to MainActivity, which is marked as coming from sign-up. The new account
 * becomes current and is stored on the backend with the teacher role.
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

/** Sign up with email; an empty field or a bad email shows the form's error. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SignUpJobTest {
    /**
     * Each test starts the local backend before the sign-in screen is built.
     */
    @Before
    fun startBackend() {
        LocalBackend.start(Steps.app)
    }

    @Test
    fun signUpWithEmail() {
        val signIn = signInScreen()
        click(signIn, text(R.string.sign_up))
        click(signIn, text(R.string.continue_with_email))
        // The second sign_up tap submits the empty form. The error is read right after click's own
        // idle, with no waitFor, so this check runs on the device before any call to the backend.
        click(signIn, text(R.string.sign_up))
        assertTrue(shows(signIn, text(R.string.error_sign_in_up_required_field)))

        // The fields, counted from the top, take first name, last name, email and password, in
        // that order.
        type(signIn, 0, "Ann")
        type(signIn, 1, "Lee")
        type(signIn, 2, "ann.example.com")
        type(signIn, 3, "secret123")
        click(signIn, text(R.string.sign_up))
        // Read without waiting, so this check also happens before the server is asked.
        assertTrue(shows(signIn, text(R.string.error_sign_in_up_invalid_email)))

        // Only field 2 is corrected; the other three values from the previous attempt stay in
        // place.
        type(signIn, 2, "ann@example.com")
        click(signIn, text(R.string.sign_up))
        val main = waitForStarted(Steps.MAIN)
        // The default here is false, so true proves the extra was set to true.
        assertTrue(main.getBooleanExtra(Steps.EXTRA_IS_FROM_SIGNUP, false))
        assertEquals("ann@example.com", AccountPreferencesFactory.accountsPreferences.getCurrentAccount()?.email)
        // Reads the backend's stored user by email; the form typed no role, yet the backend stores
        // "teacher".
        assertEquals("teacher", LocalBackend.state.userByEmail("ann@example.com")?.role)
    }
}
