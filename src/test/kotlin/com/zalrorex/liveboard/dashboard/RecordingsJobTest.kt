/*
 * Exercises the recordings tab against the in-process LocalBackend. Three teacher accounts, a Math
 * group and two recordings are made through the REST helpers before ann signs in. The card helper
 * walks up from a name's view to its Card, and menu opens that card's end icon. Lesson A is opened
 * in a video player, shared with one contact, renamed to Lesson B and moved to Math; Lesson C is
 * deleted. Each change is checked both on the backend's state and in the shown list.
 */
package com.zalrorex.liveboard.dashboard

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.google.android.material.chip.Chip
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
import com.zalrorex.liveboard.widget.redesign.card.Card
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

/** The recordings tab lists the recordings; one opens in a video player, is renamed, moved to a group and deleted, on the backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RecordingsJobTest {
    @Before
    fun startBackend() {
        LocalBackend.start(Steps.app)
    }

    /**
     * Climbs the parents from the view showing the name to the first Card above it; first() throws
     * if no Card is found.
     */
    private fun card(name: String): Card = generateSequence(Dash.view(name)) { it.parent as? View }.filterIsInstance<Card>().first()

    /** Opens the menu of the card showing the name. */
    private fun menu(name: String) = tap(card(name).findViewById<View>(R.id.header_icon_end))

    @Test
    fun listOpenRenameMoveDelete() {
        val token = signUpOnBackend("ann@example.com", "secret123")
        for (name in listOf("Bob", "Cara"))
            // Bob and Cara get accounts with the last name Lee, which is why the share drawer
            // later lists them as "Bob Lee" and "Cara Lee".
            backend("POST", "auth/sign-up", JSONObject().put("email", "${name.lowercase()}@example.com").put("password", "secret123")
                .put("firstName", name).put("lastName", "Lee").put("role", "teacher").put("termsAndPrivacyAccepted", true))
        // The Math group has both as contacts and is also the target of the move near the end.
        val group = backend("POST", "groups", JSONObject().put("name", "Math")
            .put("contactEmails", JSONArray(listOf("bob@example.com", "cara@example.com"))), token).getString("id")
        val id = Dash.recordingOnBackend(token, "Lesson A")
        // The backend's own recording object is kept, so later waits read its sharedWith, name and
        // groupId as the app's calls change them.
        val recording = LocalBackend.state.recordings.getValue(id)
        val other = Dash.recordingOnBackend(token, "Lesson C")
        Dash.signIn("ann@example.com")
        tap(R.id.recordings_tab)
        waitShows("Lesson C")

        // A recording stored on the backend only opens from its file's address, in a video player
        tap(card("Lesson A").cardThumbnail!!)
        var player: Intent? = null
        // Takes started intents until one has ACTION_VIEW and keeps it in player; intents with
        // other actions are used up along the way.
        assertTrue(waitFor { ScreenDriver.nextStarted()?.takeIf { it.action == Intent.ACTION_VIEW }?.also { player = it } != null })
        assertEquals("video/*", player!!.type)
        // The player gets the file's address on the backend, not a local file.
        assertTrue(player!!.data.toString().startsWith(LocalBackend.baseUrl))

        // Shared with the contacts chosen in the drawer: a chip closed again is left out
        menu("Lesson A")
        tap(R.id.share_with_others)
        // The arrow that lists the contacts and the share button have no image to tap
        val click = { id: Int -> Dash.windows().last().findViewById<View>(id).performClick(); ScreenDriver.idle() }
        click(R.id.drop_down)
        tap("Bob Lee")
        // Closing Bob's chip takes him out of the selection, so only Cara's id may reach the
        // backend.
        Dash.shown().filterIsInstance<Chip>().first { it.text == "Bob Lee" }.performCloseIconClick()
        click(R.id.drop_down)
        tap("Cara Lee")
        click(R.id.share_button)
        // The test first waits for any share to arrive, then compares as a set so the order of ids
        // does not matter.
        assertTrue(waitFor { recording.sharedWith.isNotEmpty() })
        assertEquals(setOf(LocalBackend.state.userByEmail("cara@example.com")!!.id), recording.sharedWith.toSet())

        menu("Lesson A")
        tap(text(R.string.rename))
        Dash.type(Dash.view<EditText>(R.id.input_field), "Lesson B")
        tap(R.id.primary_button)
        assertTrue(waitFor { recording.name == "Lesson B" })
        waitShows("Lesson B")

        menu("Lesson C")
        tap(text(R.string.delete))
        tap(R.id.primary_button)
        // The delete must remove Lesson C's id from the backend's recordings map.
        assertTrue(waitFor { other !in LocalBackend.state.recordings })
        assertTrue(waitFor { "Lesson C" !in texts() })

        menu("Lesson B")
        tap(text(R.string.move))
        tap("Math")
        tap(R.id.primary_button)
        // After the move, the recording carries the Math group's id on the backend and its card
        // leaves this list.
        assertTrue(waitFor { recording.groupId == group })
        assertTrue(waitFor { "Lesson B" !in texts() })
    }
}
