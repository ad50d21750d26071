package com.zalrorex.liveboard.dashboard

import androidx.fragment.app.FragmentActivity
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.authentication.Steps.backend
import com.zalrorex.liveboard.authentication.Steps.signUpOnBackend
import com.zalrorex.liveboard.authentication.Steps.text
import com.zalrorex.liveboard.dashboard.Dash.tap
import com.zalrorex.liveboard.dashboard.Dash.waitShows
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

/** The board limit as the app counts it (AccountUIConfigs.canCreateBoard): the upgrade prompt, no board. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BoardLimitTest {
    @Before
    fun startBackend() {
        LocalBackend.start(Steps.app)
    }

    /** The plan's limit as the app counts it: a board made here counts before the server's figures are fetched again. */
    @Test
    fun boardMadeHereReachesTheLimit() {
        val token = signUpOnBackend("ann@example.com", "secret123")
        repeat(4) { backend("POST", "session", JSONObject().put("name", "Board $it"), token) }
        val main = Dash.signIn("ann@example.com")
        waitShows(text(R.string.boards_count).format(4))
        tap(R.id.new_board)
        tap(text(R.string.create_board_portrait))
        Steps.waitForStarted(Steps.BOARD)
        waitShows(text(R.string.boards_count).format(5))
        // The drawer still reads the fetched figures (4 of 5), so the local count refuses the board
        assertEquals(4, AccountPreferencesFactory.accountsPreferences.getCurrentAccount()!!.boardsConfiguration!!.create.count)
        tap(R.id.new_board)
        tap(text(R.string.create_board_landscape))
        assertTrue(waitFor { (main as FragmentActivity).supportFragmentManager.fragments.any { it.javaClass.simpleName == "UpgradeDialog" } })
        assertEquals(5, LocalBackend.state.sessions.size)
    }
}
