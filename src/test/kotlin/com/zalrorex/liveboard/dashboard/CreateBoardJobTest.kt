package com.zalrorex.liveboard.dashboard

import androidx.fragment.app.FragmentActivity
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.background.Background
import com.zalrorex.liveboard.background.Background.leave
import com.zalrorex.liveboard.board.BoardSteps
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.authentication.Steps.backend
import com.zalrorex.liveboard.authentication.Steps.signUpOnBackend
import com.zalrorex.liveboard.authentication.Steps.text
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

/**
 * A board made from home's create-board drawer is stored, listed and opened in BoardActivity;
 * at the plan's board limit the upgrade prompt shows instead.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CreateBoardJobTest {
    @Before
    fun startBackend() {
        LocalBackend.start(Steps.app)
    }

    @Test
    fun createBoardThenLimit() {
        val token = signUpOnBackend("ann@example.com", "secret123")
        val main = Dash.signIn("ann@example.com")
        tap(text(R.string.boards_fragment_empty_state_button_text))
        tap(text(R.string.create_board_portrait))
        val opened = Steps.waitForStarted(Steps.BOARD)
        val session = LocalBackend.state.sessions.values.single()
        val board = Database.currentOpenDb!!.drawingDao().getByServerId(session.id)!!
        assertEquals(board.id, opened.getLongExtra("extra.drawing_id", -1))
        assertTrue(session.height > session.width)
        // A new board is named by the app, on the device and on the backend
        assertEquals("Untitled board", board.name)
        assertEquals("Untitled board", session.name)
        val boardActivity = Background.open(opened)
        // The feature tour the account hasn't seen shows over its new board first; the user closes it
        tap(R.id.cancel_button)
        assertEquals(0, BoardSteps.drawingFragment(boardActivity.get()).getCurrentPageNumber())
        // The user leaves the board for the dashboard
        boardActivity.leave()
        ScreenDriver.idle()
        waitShows(text(R.string.boards_count).format(1))

        repeat(4) { backend("POST", "session", JSONObject().put("name", "Board $it"), token) }
        Dash.pull(Dash.view(R.id.swipeRefreshLayout))
        waitShows(text(R.string.boards_count).format(5))
        tap(R.id.new_board)
        tap(text(R.string.create_board_landscape))
        assertTrue(waitFor { (main as FragmentActivity).supportFragmentManager.fragments.any { it.javaClass.simpleName == "UpgradeDialog" } })
        assertEquals(5, LocalBackend.state.sessions.size)
    }
}
