/*
 * Checks that launcher shortcuts and web links routed through LaunchActivity reach the right board
 * for a signed-in account. Setup signs Ann in on the device and signs a tutor up on the backend.
 * sharedBoard lets the tutor create and share sessions, whose id and code the links then use. The
 * create shortcut must open a board owned by the current account, and the join shortcut must show
 * the home screen's code field and join by code. Both link forms, by session id and by code, must
 * open the board they name.
 */
package com.zalrorex.liveboard.background

import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.authentication.Steps.app
import com.zalrorex.liveboard.authentication.Steps.backend
import com.zalrorex.liveboard.authentication.Steps.text
import com.zalrorex.liveboard.background.Background.leave
import com.zalrorex.liveboard.background.Background.open
import com.zalrorex.liveboard.domain.manager.CREATE_BOARD_SHORTCUT_ID
import com.zalrorex.liveboard.domain.manager.JOIN_SESSION_SHORTCUT_ID
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.widget.redesign.button.TextButton
import com.zalrorex.liveboard.widget.redesign.inputform.InputForm
import localbackend.LocalBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The join-session and create-board shortcuts, and the invite links, each open what they name while signed in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShortcutsAndLinksJobTest {
    private lateinit var tutor: String

    @Before
    fun signedIn() {
        LocalBackend.start(app)
        Background.signIn("ann@example.com").leave()
        // The tutor's raw token is kept for every backend call the test makes.
        tutor = Steps.signUpOnBackend("tutor@example.com", Background.PASSWORD)
    }

    /** A board the tutor shares on the web app: (id, code). */
    private fun sharedBoard(name: String): Pair<String, String> {
        val session = backend("POST", "session", JSONObject().put("name", name), tutor)
        backend("POST", "session/${session.getString("id")}/share", JSONObject(), tutor)
        // Both values come from the create response; the share response is not used.
        return session.getString("id") to session.getString("code")
    }

    /** Starts LaunchActivity with the intent as the launcher or the browser does; returns the MainActivity it routes to. */
    private fun launch(intent: Intent): ActivityController<Activity> = open(Steps.launch(intent))

    private fun shortcut(id: String): Intent =
        app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.single { it.id == id }.intent!!

    @Test
    fun shortcutsAndInviteLinksOpenWhatTheyName() {
        val main = launch(shortcut(CREATE_BOARD_SHORTCUT_ID))
        // The shortcut creates a new board, so its owner is compared with the current account id
        // instead of a server id.
        assertEquals(SettingsPreferencesFactory.settings.currentAccountId, Background.boardOpened().ownerId)
        main.leave()

        val (algebraId, algebraCode) = sharedBoard("Algebra")
        val home = launch(shortcut(JOIN_SESSION_SHORTCUT_ID))
        val input = home.get().findViewById<InputForm>(R.id.session_input)
        // isShown holds only when the field and all its parents are visible, so the join shortcut
        // must land on the screen with the code field showing.
        assertTrue(input.isShown)
        // The tutor's code is typed into the field the way a user would, and the Join tap then
        // uses it.
        input.inputField!!.setText(algebraCode)
        home.get().findViewById<TextButton>(R.id.join).performClick()
        assertEquals(algebraId, Background.boardOpened().serverId)
        home.leave()

        val (geometryId, geometryCode) = sharedBoard("Geometry")
        // The first link names the Algebra session by id under /session/, and the second names
        // Geometry by its code under /x/, so each link form is checked.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(text(R.string.app_url) + "/session/" + algebraId))).also { assertEquals(algebraId, Background.boardOpened().serverId) }.leave()
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(text(R.string.app_url) + "/x/" + geometryCode))).also { assertEquals(geometryId, Background.boardOpened().serverId) }.leave()
    }
}
