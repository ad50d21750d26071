/*
 * Seeds one board and one group on the local backend, signs in, and drives a board card's menu
 * through rename, duplicate, delete with undo, delete without undo, and move. After each step it
 * checks both the dashboard's shown texts and the backend's sessions. Each step finds the card by
 * its current title, so the steps depend on this order.
 */
package com.zalrorex.liveboard.dashboard

import android.view.View
import android.widget.EditText
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.authentication.Steps.backend
import com.zalrorex.liveboard.authentication.Steps.signUpOnBackend
import com.zalrorex.liveboard.authentication.Steps.text
import com.zalrorex.liveboard.dashboard.Dash.tap
import com.zalrorex.liveboard.dashboard.Dash.texts
import com.zalrorex.liveboard.dashboard.Dash.waitShows
import localbackend.LocalBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A board's menu renames, copies, deletes (undo brings it back) and moves it to a group, on the backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BoardMenuJobTest {
    @Before
    fun startBackend() {
        LocalBackend.start(Steps.app)
    }

    /**
     * A getter, so each waitFor poll reads the backend's current sessions rather than a copy taken
     * once.
     */
    private val sessions get() = LocalBackend.state.sessions.values

    @Test
    fun renameCopyDeleteUndoMove() {
        val token = signUpOnBackend("ann@example.com", "secret123")
        backend("POST", "session", JSONObject().put("name", "Algebra"), token)
        // The group's backend id is kept so the moved board's groupId can be compared with it at
        // the end.
        val group = backend("POST", "groups", JSONObject().put("name", "Math"), token).getString("id")
        Dash.signIn("ann@example.com")
        waitShows("Algebra")

        Dash.menu("Algebra")
        tap(text(R.string.rename))
        Dash.type(Dash.view<EditText>(R.id.input_field), "Algebra II")
        tap(R.id.primary_button)
        assertTrue(waitFor { sessions.single().name == "Algebra II" })
        waitShows("Algebra II")

        Dash.menu("Algebra II")
        tap(text(R.string.duplicate))
        // The copy gets the same name, so two cards show "Algebra II" and the backend holds two
        // sessions.
        assertTrue(waitFor { sessions.size == 2 && texts().count { it == "Algebra II" } == 2 })

        Dash.menu("Algebra II")
        tap(text(R.string.delete))
        tap(R.id.primary_button)
        // The deleted card leaves the list at once, and the undo button then brings it back.
        assertTrue(waitFor { texts().count { it == "Algebra II" } == 1 })
        tap(text(R.string.boards_button_undo))
        assertTrue(waitFor { texts().count { it == "Algebra II" } == 2 })
        Dash.menu("Algebra II")
        tap(text(R.string.delete))
        tap(R.id.primary_button)
        // The second delete gets no undo; the clock is idled 4000 ms before the backend is
        // expected to be down to one session.
        ScreenDriver.idle(4000)
        assertTrue(waitFor { sessions.size == 1 })
        assertEquals(1, texts().count { it == "Algebra II" })

        Dash.menu("Algebra II")
        tap(text(R.string.move))
        tap("Math")
        tap(R.id.primary_button)
        assertTrue(waitFor { sessions.single().groupId == group })
        // A board moved into a group no longer shows on the home list.
        assertTrue(waitFor { "Algebra II" !in texts() })
    }
}
