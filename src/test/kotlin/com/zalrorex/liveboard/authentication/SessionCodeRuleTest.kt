/*
 * Starts the local backend and types a code that no session has, then taps join. The code field's
 * error must appear, the name step must stay hidden and no activity may be started. Typing into
 * the field again must clear the error.
 */
package com.zalrorex.liveboard.authentication

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver.click
import com.zalrorex.liveboard.authentication.ScreenDriver.nextStarted
import com.zalrorex.liveboard.authentication.ScreenDriver.shows
import com.zalrorex.liveboard.authentication.ScreenDriver.type
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps.signInScreen
import com.zalrorex.liveboard.authentication.Steps.text
import localbackend.LocalBackend
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A code no session has shows the code field's error; typing again clears it, and nothing opens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SessionCodeRuleTest {
    @Test
    fun unknownCodeShowsTheError() {
        LocalBackend.start(Steps.app)
        val signIn = signInScreen()
        // The fresh backend holds no sessions, so this code cannot match one.
        type(signIn, 0, "ZZZZZ")
        click(signIn, text(R.string.button_join))
        // The check of the code goes to the backend, so the error is awaited.
        assertTrue(waitFor { shows(signIn, text(R.string.error_invalid_session_code)) })
        // The join_session text belongs to the name step that a valid code leads to.
        assertFalse(shows(signIn, text(R.string.join_session)))
        // nextStarted takes the last requested activity off Robolectric's record; null means no
        // screen was opened for the bad code.
        assertNull(nextStarted())

        type(signIn, 0, "ZZZZ")
        // Checked right after typing, with no waiting and no new tap on join: editing the field
        // alone hides the error.
        assertFalse(shows(signIn, text(R.string.error_invalid_session_code)))
    }
}
