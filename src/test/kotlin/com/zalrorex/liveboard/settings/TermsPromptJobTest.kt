/*
 * Checks the order of the start-up prompts for a signed-in account. The backend offers a newer app
 * version and a higher documents version. The update prompt must come first, and the terms prompt
 * must show only after "not now" is tapped. Agreeing must make the backend record 2 as the user's
 * accepted documents version.
 */
package com.zalrorex.liveboard.settings

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.authentication.Steps.text
import com.zalrorex.liveboard.plans.PlansSteps
import com.zalrorex.liveboard.settings.SettingsScreens.dashboard
import com.zalrorex.liveboard.settings.SettingsScreens.tap
import com.zalrorex.liveboard.settings.SettingsScreens.texts
import localbackend.LocalBackend
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** New terms to accept show at the start, after the optional update's "not now"; accepting sends it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TermsPromptJobTest {
    @Before
    fun startBackend() {
        LocalBackend.start(Steps.app)
    }

    @Test
    fun newTermsAfterTheOptionalUpdate() {
        PlansSteps.account("ann@example.com")
        // A newer version is out and the backend publishes new terms
        LocalBackend.state.targetVersion = mutableMapOf("code" to 6000, "version" to "7.0.0")
        LocalBackend.state.documentsVersion = 2
        dashboard("ann@example.com")
        assertTrue(waitFor { texts().contains(text(R.string.update_app_dialog_title)) })
        tap(text(R.string.not_now))
        assertTrue(waitFor { texts().contains(text(R.string.terms_and_conditions)) })
        tap(text(R.string.terms_and_conditions_agree))
        // The accepted version is read back from the backend's state, so the check covers the
        // request the app sent and not just the screen.
        assertTrue(waitFor { LocalBackend.state.userByEmail("ann@example.com")!!.acceptedDocsVersion == 2 })
    }
}
