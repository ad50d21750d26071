/*
 * Launches the app with no account and checks that it routes to the sign-in screen, which offers
 * both sign-up and log-in. It then signs an account up on the backend and logs in through the
 * email form. A second launch must now route straight to MainActivity.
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

/** With no account the start shows the sign-in screen; with a signed-in one, MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartJobTest {
    /**
     * Each test starts the local backend before the first launch.
     */
    @Before
    fun startBackend() {
        LocalBackend.start(Steps.app)
    }

    @Test
    fun startRoutesBySignedInAccount() {
        // signInScreen itself asserts that LaunchActivity routed to the sign-in screen, which is
        // the no-account case.
        val signIn = signInScreen()
        assertTrue(shows(signIn, text(R.string.sign_up)))
        assertTrue(shows(signIn, text(R.string.log_in)))

        // The account is made on the backend only after the first launch, so that first launch
        // still sees no account.
        signUpOnBackend("ann@example.com", "secret123")
        click(signIn, text(R.string.log_in))
        click(signIn, text(R.string.continue_with_email))
        type(signIn, 0, "ann@example.com")
        type(signIn, 1, "secret123")
        click(signIn, text(R.string.log_in))
        // Besides waiting, this takes the MainActivity intent off Robolectric's queue, so the next
        // launch reads the intent of its own routing.
        waitForStarted(Steps.MAIN)

        // launch builds a fresh LaunchActivity and returns the activity it asked to start, now
        // MainActivity because a signed-in account is stored.
        assertEquals(Steps.MAIN, launch().component!!.className)
    }
}
