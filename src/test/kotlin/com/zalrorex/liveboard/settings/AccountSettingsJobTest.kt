/*
 * Checks that settings opened from the dashboard show the account's name, email and picture, and
 * that a display name typed into the preference dialog is split into first and last name on the
 * backend and then shown in the settings header.
 */
package com.zalrorex.liveboard.settings

import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.plans.PlansSteps
import com.zalrorex.liveboard.authentication.Steps.text
import com.zalrorex.liveboard.settings.SettingsScreens.openSettings
import com.zalrorex.liveboard.settings.SettingsScreens.dashboard
import com.zalrorex.liveboard.settings.SettingsScreens.tap
import com.zalrorex.liveboard.settings.SettingsScreens.view
import localbackend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Settings from the account drawer show the account; a new name reaches the backend and the header. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AccountSettingsJobTest {
    @Before
    fun startBackend() {
        // The backend runs before the test creates the account on it.
        LocalBackend.start(Steps.app)
    }

    @Test
    fun openSettingsAndChangeTheName() {
        PlansSteps.account("ann@example.com")
        dashboard("ann@example.com")
        val settings = openSettings()
        assertEquals("Ann Lee", (view(R.id.accountName) as TextView).text.toString())
        assertEquals("ann@example.com", (view(R.id.accountEmail) as TextView).text.toString())
        assertNotNull((view(R.id.accountImage) as ImageView).drawable)

        tap(text(R.string.pref_display_name))
        // The first EditText on screen is the name dialog's input.
        val field = SettingsScreens.shown().filterIsInstance<EditText>().first()
        field.setText("Anna Berg")
        // button1 is the dialog's positive button, which saves the name.
        tap(view(android.R.id.button1))
        // The name is split at the space: first name "Anna", last name "Berg".
        assertTrue(waitFor { LocalBackend.state.userByEmail("ann@example.com")!!.firstName == "Anna" })
        assertEquals("Berg", LocalBackend.state.userByEmail("ann@example.com")!!.lastName)
        // The header shows the new name once the backend has it.
        assertTrue(waitFor { (settings.findViewById<TextView>(R.id.accountName)).text.toString() == "Anna Berg" })
    }
}
