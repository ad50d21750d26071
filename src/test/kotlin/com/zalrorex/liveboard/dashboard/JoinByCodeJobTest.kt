/*
 * Drives the home screen under Robolectric against the in-process LocalBackend. A tutor creates
 * and shares a session through the REST helpers. A second user, ann, signs in through the UI and
 * first enters a code that fails, then the session's own code. The test checks that the failure
 * starts no board screen. It also checks that the valid code stores the board locally, starts the
 * board activity with that board's local id, adds ann to the session's participants on the backend
 * and opens the board at page 0.
 */
package com.zalrorex.liveboard.dashboard

import android.view.View
import android.widget.EditText
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.ScreenDriver.nextStarted
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.authentication.Steps.backend
import com.zalrorex.liveboard.authentication.Steps.signUpOnBackend
import com.zalrorex.liveboard.authentication.Steps.text
import com.zalrorex.liveboard.board.BoardSteps
import com.zalrorex.liveboard.dashboard.Dash.tap
import com.zalrorex.liveboard.dashboard.Dash.waitShows
import com.zalrorex.liveboard.persistence.room.Database
import localbackend.LocalBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A signed-in user joins a shared board by its code from home; a wrong code shows the error. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class JoinByCodeJobTest {
    @Before
    fun startBackend() {
        // Runs before each test, so the sign-ups and session calls below have a server to reach.
        LocalBackend.start(Steps.app)
    }

    private fun join(code: String) {
        // The text goes into the EditText nested in the session_input view, and tapping join
        // submits it.
        Dash.type(Dash.view<View>(R.id.session_input).findViewById<EditText>(R.id.input_field), code)
        tap(R.id.join)
    }

    @Test
    fun joinByCode() {
        val tutor = signUpOnBackend("tutor@example.com", "secret123")
        val session = backend("POST", "session", JSONObject().put("name", "Algebra"), tutor)
        // The session is shared before ann tries to join; its code is read later from the creation
        // response kept in session.
        backend("POST", "session/${session.getString("id")}/share", JSONObject(), tutor)
        signUpOnBackend("ann@example.com", "secret123")
        Dash.signIn("ann@example.com")

        tap(text(R.string.join_session))
        join("ZZZZZ")
        waitShows(text(R.string.error_invalid_session_code))
        // The sequence takes every started intent recorded so far, stopping at the first null, and
        // none of them may be the board activity, so the wrong code opened nothing.
        assertTrue(generateSequence { nextStarted() }.none { it.component?.className == Steps.BOARD })

        join(session.getString("code"))
        val opened = Steps.waitForStarted(Steps.BOARD)
        // The join must have stored the board locally under its server id; the intent carries that
        // row's local id as extra.drawing_id, with -1 standing for a missing extra.
        val board = Database.currentOpenDb!!.drawingDao().getByServerId(session.getString("id"))!!
        assertEquals(board.id, opened.getLongExtra("extra.drawing_id", -1))
        assertTrue(LocalBackend.state.userByEmail("ann@example.com")!!.id in LocalBackend.state.sessions[session.getString("id")]!!.participants)
        val boardActivity = ScreenDriver.start(opened)
        // Starting the activity from the captured intent shows the board at its first page, number
        // 0.
        assertEquals(0, BoardSteps.drawingFragment(boardActivity).getCurrentPageNumber())
    }
}
