package com.zalrorex.liveboard.settings

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver.nextStarted
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.authentication.Steps.text
import com.zalrorex.liveboard.plans.PlansSteps
import com.zalrorex.liveboard.settings.SettingsScreens.dashboard
import com.zalrorex.liveboard.settings.SettingsScreens.tap
import com.zalrorex.liveboard.settings.SettingsScreens.texts
import localbackend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A start with a version the backend no longer supports asks for the update, which opens the store. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class UpdatePromptJobTest {
    @Before
    fun startBackend() {
        LocalBackend.start(Steps.app)
    }

    @Test
    fun unsupportedVersion() {
        PlansSteps.account("ann@example.com")
        LocalBackend.state.minSupportedVersion = mutableMapOf("code" to 6000, "version" to "7.0.0")
        dashboard("ann@example.com")
        assertTrue(waitFor { texts().contains(text(R.string.update_app_dialog_title_required)) })
        // Unlike the optional prompt in TermsPromptJobTest, the required one must offer no way
        // past it.
        assertTrue(texts().none { it == text(R.string.not_now) })
        tap(text(R.string.button_update))
        // nextStarted() must return an intent; the !! fails the test if tapping update started
        // nothing.
        assertEquals("market://details?id=${Steps.app.packageName}", nextStarted()!!.dataString)
    }
}
