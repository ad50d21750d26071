/*
 * Checks searching and sorting on the dashboard's board and recording lists against the in-process
 * LocalBackend. Boards and recordings are created through the REST helpers, with short pauses
 * between them. The order helper reads which of the given names are shown and in what
 * top-to-bottom order, and search types into the search field and then idles. Choosing a sort
 * option must reorder the list and store its name in SettingsPreferencesFactory.settings.sortType.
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
import com.zalrorex.liveboard.dashboard.Dash.tap
import com.zalrorex.liveboard.dashboard.Dash.texts
import com.zalrorex.liveboard.dashboard.Dash.waitShows
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import localbackend.LocalBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Search and sort the boards and the recordings; the sort type is kept in the settings. */
@RunWith(RobolectricTestRunner::class)
// A tall phone: the three boards fit on the screen
@Config(qualifiers = "w411dp-h1400dp")
class SearchSortJobTest {
    @Before
    fun startBackend() {
        LocalBackend.start(Steps.app)
    }

    /** The names among these that the list shows, top to bottom. */
    private fun order(vararg names: String) = Dash.shown().filter { (it as? android.widget.TextView)?.text?.toString() in names }
        .sortedBy { IntArray(2).also { at -> it.getLocationOnScreen(at) }[1] }.map { (it as android.widget.TextView).text.toString() }

    private fun search(text: String) {
        Dash.type(Dash.view<View>(R.id.search_input).findViewById<EditText>(R.id.input_field), text)
        // The callers read order right after searching without a waitFor, so this idle has to let
        // the filtered list settle first.
        ScreenDriver.idle(1500)
    }

    @Test
    fun searchAndSortBoardsAndRecordings() {
        val token = signUpOnBackend("ann@example.com", "secret123")
        // The 5 ms sleeps give each board its own creation time; the first check shows the default
        // order puts the newest first: Physics, Algebra, Geometry.
        for (name in listOf("Geometry", "Algebra", "Physics")) { backend("POST", "session", JSONObject().put("name", name), token); Thread.sleep(5) }
        // The recordings get distinct times the same way, but their list first shows Lesson A
        // above Lesson B; sorting by last modified flips that.
        for (name in listOf("Lesson A", "Lesson B")) { Dash.recordingOnBackend(token, name); Thread.sleep(5) }
        Dash.signIn("ann@example.com")
        waitShows("Physics")
        assertEquals(listOf("Physics", "Algebra", "Geometry"), order("Physics", "Algebra", "Geometry"))

        tap(R.id.sorting)
        tap("Alphabetical")
        assertTrue(waitFor { order("Physics", "Algebra", "Geometry") == listOf("Algebra", "Geometry", "Physics") })
        // The chosen sort is stored under its name, here ALPHABETICAL_ASC.
        assertEquals("ALPHABETICAL_ASC", SettingsPreferencesFactory.settings.sortType)

        tap(R.id.search)
        // Lower-case "geo" must still match Geometry and nothing else.
        search("geo")
        assertEquals(listOf("Geometry"), order("Physics", "Algebra", "Geometry"))
        search("chemistry")
        waitShows("No results found")
        // The end icon of the search field clears the search, and all three boards come back.
        tap(Dash.view<View>(R.id.search_input).findViewById<View>(R.id.end_icon_container))
        assertTrue(waitFor { order("Physics", "Algebra", "Geometry").size == 3 })

        tap(R.id.recordings_tab)
        waitShows("Lesson B")
        assertEquals(listOf("Lesson A", "Lesson B"), order("Lesson A", "Lesson B"))
        tap(R.id.sorting)
        tap("Last modified")
        assertTrue(waitFor { order("Lesson A", "Lesson B") == listOf("Lesson B", "Lesson A") })
        assertEquals("UPDATED_DATE", SettingsPreferencesFactory.settings.sortType)
        tap(R.id.search)
        // The same search field filters the recordings tab too; "A" leaves only Lesson A.
        search("A")
        assertEquals(listOf("Lesson A"), order("Lesson A", "Lesson B"))
    }
}
