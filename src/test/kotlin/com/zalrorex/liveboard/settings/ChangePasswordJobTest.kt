/*
 * Walks the change-password dialog from settings: an empty submit and a mismatched confirmation
 * each show their error and leave the old password working, then a matching pair closes the dialog
 * and only the new password signs in.
 */
package com.zalrorex.liveboard.settings

import android.view.ViewGroup
import android.widget.EditText
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.plans.PlansSteps
import com.zalrorex.liveboard.authentication.Steps.text
import com.zalrorex.liveboard.settings.SettingsScreens.openSettings
import com.zalrorex.liveboard.settings.SettingsScreens.dashboard
import com.zalrorex.liveboard.settings.SettingsScreens.tap
import com.zalrorex.liveboard.settings.SettingsScreens.texts
import com.zalrorex.liveboard.settings.SettingsScreens.view
import localbackend.LocalBackend
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Change password from settings; an empty or unmatched field shows the dialog's error; the new one signs in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChangePasswordJobTest {
    @Before
    fun startBackend() {
        LocalBackend.start(Steps.app)
    }

    /**
     * Each password input is a container; the text field inside it has the id input_field.
     */
    private fun type(field: Int, text: String) =
        (view(field) as ViewGroup).findViewById<EditText>(R.id.input_field).setText(text)

    @Test
    fun changePassword() {
        PlansSteps.account("ann@example.com")
        dashboard("ann@example.com")
        openSettings()
        tap(text(R.string.change_password))

        // Submitting with both fields empty shows the required error.
        tap(view(R.id.confirm_button))
        assertTrue(texts().contains(text(R.string.error_password_required)))

        type(R.id.new_password_input, "newsecret456")
        // Differs from the new password in its last character, so the fields don't match.
        type(R.id.confirm_password_input, "newsecret457")
        tap(view(R.id.confirm_button))
        assertTrue(texts().contains(text(R.string.error_passwords_dont_match)))
        // A rejected change leaves the old password valid on the backend.
        assertTrue(LocalBackend.state.userByEmail("ann@example.com")!!.checkPassword("secret123"))

        // Only the confirmation is retyped; the new password field keeps its value.
        type(R.id.confirm_password_input, "newsecret456")
        tap(view(R.id.confirm_button))
        // Settings showing again means the dialog closed after a successful change.
        assertTrue(waitFor { texts().contains(text(R.string.pref_display_name)) })
        val signIn = JSONObject().put("email", "ann@example.com").put("password", "newsecret456")
        // Signing in with the new password returns an access token.
        assertTrue(Steps.backend("POST", "auth/sign-in", signIn).has("accessToken"))
        assertFalse(LocalBackend.state.userByEmail("ann@example.com")!!.checkPassword("secret123"))
    }
}
