/*
 * Checks the notifications tab of the dashboard against the in-process LocalBackend. A tutor
 * creates two sessions through the REST helpers, shares them and invites ann by email. Ann then
 * signs in through the UI. The row helper climbs from a name's view to the list row that holds a
 * join button, and its delete and join buttons are tapped from there. Deleting must drop the row
 * and mark the local board removed. Joining must open the board activity with the local board id,
 * add ann as a participant on the backend and show page 0.
 */
package com.zalrorex.liveboard.dashboard

import android.view.View
import android.widget.TextView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.authentication.Steps.backend
import com.zalrorex.liveboard.authentication.Steps.signUpOnBackend
import com.zalrorex.liveboard.board.BoardSteps
import com.zalrorex.liveboard.dashboard.Dash.tap
import com.zalrorex.liveboard.dashboard.Dash.texts
import com.zalrorex.liveboard.dashboard.Dash.waitShows
import com.zalrorex.liveboard.persistence.room.Database
import localbackend.LocalBackend
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The notifications tab lists the live boards the account was invited to, with the inviter's name; one is removed, another joined in BoardActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NotificationsJobTest {
    @Before
    fun startBackend() {
        LocalBackend.start(Steps.app)
    }

    /** The list row that shows the session's name. */
    private fun row(name: String): View = generateSequence(Dash.view(name)) { it.parent as? View }.first { it.findViewById<View>(R.id.join) != null }

    @Test
    fun joinAndRemoveInvitedSessions() {
        val tutor = signUpOnBackend("tutor@example.com", "secret123")
        // The first name is set straight on the backend's user record; the row is later expected
        // to read "Tom Lee".
        LocalBackend.state.userByEmail("tutor@example.com")!!.firstName = "Tom"
        signUpOnBackend("ann@example.com", "secret123")
        // Each name becomes a created, shared session with ann invited by email. The ids keep the
        // list's order, so ids[0] is Algebra and ids[1] is Physics.
        val ids = listOf("Algebra", "Physics").map { name ->
            val id = backend("POST", "session", JSONObject().put("name", name), tutor).getString("id")
            backend("POST", "session/$id/share", JSONObject(), tutor)
            backend("POST", "session/$id/invite", JSONObject().put("emails", JSONArray().put("ann@example.com")), tutor)
            id
        }
        Dash.signIn("ann@example.com")
        tap(R.id.bottom_nav_notification)
        waitShows("Algebra")
        waitShows("Physics")
        // The row names the inviter
        assertTrue(waitFor { row("Algebra").findViewById<TextView>(R.id.inviter).text.toString() == "Tom Lee" })

        // Deleting the Physics invitation must remove its row from the screen.
        tap(row("Physics").findViewById<View>(R.id.delete))
        assertTrue(waitFor { "Physics" !in texts() })
        // The local board is still found by its server id after the delete, but it is flagged as
        // removed.
        assertTrue(Database.currentOpenDb!!.drawingDao().getByServerId(ids[1])!!.isRemoved)

        // Joining from the row takes the same path as joining by code: a local board row whose id
        // travels in the intent.
        tap(row("Algebra").findViewById<View>(R.id.join))
        val opened = Steps.waitForStarted(Steps.BOARD)
        val board = Database.currentOpenDb!!.drawingDao().getByServerId(ids[0])!!
        assertEquals(board.id, opened.getLongExtra("extra.drawing_id", -1))
        // The backend must now list ann among the session's participants.
        assertTrue(LocalBackend.state.userByEmail("ann@example.com")!!.id in LocalBackend.state.sessions[ids[0]]!!.participants)
        assertEquals(0, BoardSteps.drawingFragment(ScreenDriver.start(opened)).getCurrentPageNumber())
    }
}
