/*
 * Seeds a group with one board on the local backend, signs in, and works through the groups tab:
 * it opens the group, renames it, deletes it, and creates a new group with two invited members.
 * Backend state is read live through the groups getter, and waitFor polls it after each dialog's
 * primary button.
 */
package com.zalrorex.liveboard.dashboard

import android.view.View
import android.widget.EditText
import com.zalrorex.liveboard.R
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

/** The groups tab lists groups, opens a group's boards, renames, deletes, and creates one with invited emails. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GroupsJobTest {
    @Before
    fun startBackend() {
        LocalBackend.start(Steps.app)
    }

    /**
     * A getter, so each poll reads the backend's current groups.
     */
    private val groups get() = LocalBackend.state.groups.values

    @Test
    fun listOpenRenameDeleteCreate() {
        val token = signUpOnBackend("ann@example.com", "secret123")
        val math = backend("POST", "groups", JSONObject().put("name", "Math"), token).getString("id")
        backend("POST", "session", JSONObject().put("name", "Algebra").put("groupId", math), token)
        Dash.signIn("ann@example.com")
        tap(R.id.bottom_nav_group)
        waitShows("Math")

        tap("Math")
        waitShows("Algebra")
        tap(R.id.back_to_groups)
        // Going back to the group list takes the group's board off the screen.
        assertTrue(waitFor { "Algebra" !in texts() })

        Dash.menu("Math")
        tap(text(R.string.rename))
        Dash.type(Dash.view<EditText>(R.id.input_field), "Math II")
        tap(R.id.primary_button)
        assertTrue(waitFor { groups.first { it.id == math }.name == "Math II" })
        waitShows("Math II")

        Dash.menu("Math II")
        tap(text(R.string.delete))
        // The deletion dialog's checkbox is ticked before the delete is confirmed.
        tap(text(R.string.dialog_delete_group_checkbox_text))
        tap(R.id.primary_button)
        assertTrue(waitFor { groups.isEmpty() })
        assertTrue(waitFor { "Math II" !in texts() })
        // The group's one board stays on the backend after the delete, with its groupId now null.
        assertEquals(null, LocalBackend.state.sessions.values.single().groupId)

        tap(R.id.new_group)
        // Dash.view returns the first shown view with a given id, so the name's input_field is
        // looked up inside its inputGroupName container.
        Dash.type(Dash.view<View>(R.id.inputGroupName).findViewById<EditText>(R.id.input_field), "Physics")
        for (email in listOf("bob@example.com", "carol@example.com")) {
            // Each address is typed with a trailing space and then added with the invite button.
            Dash.type(Dash.view(R.id.member_contact_input), "$email ")
            tap(R.id.invite_button)
        }
        tap(R.id.create_group)
        assertTrue(waitFor { groups.any { it.name == "Physics" } })
        // Compared as a set, so the order in which members were invited does not matter.
        assertEquals(setOf("bob@example.com", "carol@example.com"), groups.first { it.name == "Physics" }.invited)
        waitShows("Physics")
    }
}
