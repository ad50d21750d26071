/*
 * Creates a tutor's session on the local backend, shares it and asks for its public link. A guest
 * then joins that session twice: once by typing the session code on the sign-in screen, and once
 * by opening the public link as a VIEW intent. The @Before step stores the session id, code and
 * link code that both joins are checked against. joinAs takes the guest from the name step to
 * BoardActivity. It then checks the temporary account, the backend's participant list and the
 * board's first page.
 */
package com.zalrorex.liveboard.authentication

import android.content.Intent
import android.net.Uri
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.board.BoardSteps
import com.zalrorex.liveboard.authentication.ScreenDriver.click
import com.zalrorex.liveboard.authentication.ScreenDriver.shows
import com.zalrorex.liveboard.authentication.ScreenDriver.type
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps.backend
import com.zalrorex.liveboard.authentication.Steps.signInScreen
import com.zalrorex.liveboard.authentication.Steps.signUpOnBackend
import com.zalrorex.liveboard.authentication.Steps.text
import com.zalrorex.liveboard.authentication.Steps.waitForStarted
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import localbackend.LocalBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A guest joins a tutor's shared board by its code, and by its public link; the session is
 * opened and BoardActivity shows its board.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class JoinSessionJobTest {
    /**
     * The backend's id for the session; it goes into the share and publicLink paths and is the key
     * for the participant lookup in joinAs.
     */
    private lateinit var sessionId: String
    /**
     * The code a guest types into the sign-in screen's topmost field to find this session.
     */
    private lateinit var code: String
    /**
     * The last path segment of the public link URL the backend returns; the test rebuilds the link
     * from the app's own URL strings plus this segment.
     */
    private lateinit var linkCode: String

    @Before
    fun sharedBoard() {
        LocalBackend.start(Steps.app)
        BoardSteps.device()
        val tutor = signUpOnBackend("tutor@example.com", "secret123")
        // Runs with the tutor's access token from signUpOnBackend; backend returns the call's
        // payload, which holds the session's id and code.
        val session = backend("POST", "session", JSONObject().put("name", "Algebra"), tutor)
        sessionId = session.getString("id")
        code = session.getString("code")
        // Shares the session before its public link is requested; the response is not read.
        backend("POST", "session/$sessionId/share", JSONObject(), tutor)
        // Only the final path segment of the returned URL is kept; the !! fails the setup if that
        // URL has no path.
        linkCode = Uri.parse(backend("POST", "session/$sessionId/publicLink", JSONObject(), tutor).getString("url")).lastPathSegment!!
    }

    private fun joinAs(name: String, signIn: android.app.Activity) {
        // Both ways of joining must land on the name step, which shows the join_session text;
        // waitFor idles for up to ten seconds because the code or link is looked up on the
        // backend.
        assertTrue(waitFor { shows(signIn, text(R.string.join_session)) })
        type(signIn, 0, name)
        click(signIn, text(R.string.button_join))
        // waitForStarted takes recorded activity intents off the queue until one names
        // BoardActivity, and fails after ten seconds otherwise.
        val board = waitForStarted(Steps.BOARD)
        assertTrue(board.extras!!.keySet().isNotEmpty())
        // A guest who joins is given a temporary account rather than a signed-in one.
        assertTrue(AccountPreferencesFactory.accountsPreferences.getCurrentAccount()!!.isTemporary)
        // Participants are stored as user ids, so each id is resolved through the backend's users
        // to compare first names with the typed name.
        assertTrue(LocalBackend.state.sessions[sessionId]!!.participants.any { LocalBackend.state.users[it]?.firstName == name })
        // The board opens on the session's first page.
        val opened = ScreenDriver.start(board)
        // The board is started from the recorded intent so its drawing fragment can be read.
        assertEquals(0, BoardSteps.drawingFragment(opened).getCurrentPageNumber())
        opened.finish()
    }

    @Test
    fun joinByCodeAndByPublicLink() {
        // With no account, signInScreen asserts that LaunchActivity routes to the sign-in screen
        // before starting it.
        val signIn = signInScreen()
        type(signIn, 0, code)
        click(signIn, text(R.string.button_join))
        // The code step happens here; joinAs then handles the name step that follows the code.
        joinAs("Gil", signIn)

        // The link has the shape app_url + public_link_path + "/" + linkCode, taken from the app's
        // own resources, so the app treats it as one of its own links.
        val link = Uri.parse(text(R.string.app_url) + text(R.string.public_link_path) + "/" + linkCode)
        // LaunchActivity receives the VIEW intent with its data intact. joinAs types no code here,
        // so the link alone must bring the screen to the name step.
        joinAs("Pat", signInScreen(Intent(Intent.ACTION_VIEW, link)))
    }
}
