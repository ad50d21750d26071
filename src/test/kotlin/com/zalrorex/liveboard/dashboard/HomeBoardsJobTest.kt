/*
 * Signs up a new account on the sign-in screens and checks the dashboard's empty state under the
 * product tour, then dismisses the tour. It then adds two boards on the backend with a web token
 * and pulls to refresh to check their order. Native graphics mode lets every window be drawn and a
 * screenshot be written at the end.
 */
package com.zalrorex.liveboard.dashboard

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.ScreenDriver.click
import com.zalrorex.liveboard.authentication.ScreenDriver.type
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.authentication.Steps.backend
import com.zalrorex.liveboard.authentication.Steps.signInScreen
import com.zalrorex.liveboard.authentication.Steps.text
import com.zalrorex.liveboard.board.ToolSteps.drawn
import com.zalrorex.liveboard.dashboard.Dash.waitShows
import localbackend.LocalBackend
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A new account sees home's empty state and the first-time hint; boards made on the backend
 * come with pull to refresh, listed newest first with their names.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class HomeBoardsJobTest {
    @Before
    fun startBackend() {
        LocalBackend.start(Steps.app)
    }

    @Test
    fun newAccountThenBoardsFromTheBackend() {
        // Steps.device is used here instead of Dash.signIn, because this account is created by
        // signing up on the screen.
        Steps.device()
        val signIn = signInScreen()
        click(signIn, text(R.string.sign_up))
        click(signIn, text(R.string.continue_with_email))
        // The four fields are filled by index in order: first name, last name, email, password.
        type(signIn, 0, "Ann"); type(signIn, 1, "Lee"); type(signIn, 2, "ann@example.com"); type(signIn, 3, "secret123")
        click(signIn, text(R.string.sign_up))
        val main = ScreenDriver.start(Steps.waitForStarted(Steps.MAIN))
        // A brand-new account starts with a board count of zero.
        waitShows(text(R.string.boards_count).format(0))
        waitShows(text(R.string.product_tour_1_step_title))
        // The screen draws under the tour: each window, the tour's overlay too.
        Dash.windows().forEach { drawn(it) }
        assertTrue(Dash.shows(text(R.string.empty_board_cart_owner_title)))
        // Declining the tour removes its first step's title from the screen.
        Dash.tap(text(R.string.not_now))
        assertFalse(Dash.shows(text(R.string.product_tour_1_step_title)))

        val token = Dash.webToken("ann@example.com")
        backend("POST", "session", JSONObject().put("name", "Algebra"), token)
        // The short sleep spaces out the two boards' creation by a few milliseconds, so Geometry
        // is clearly the newer one.
        Thread.sleep(5)
        backend("POST", "session", JSONObject().put("name", "Geometry"), token)
        Dash.pull(Dash.view(R.id.swipeRefreshLayout))
        waitShows("Geometry")
        waitShows(text(R.string.boards_count).format(2))
        // Returns a card's on-screen y; a smaller value is higher up, so Geometry above Algebra
        // means newest first.
        val top = { name: String -> IntArray(2).also { Dash.view(name).getLocationOnScreen(it) }[1] }
        assertTrue("newest first", top("Geometry") < top("Algebra"))
        assertFalse(Dash.shows(text(R.string.empty_board_cart_owner_title)))
        // Writes the home screen to target/dash-home.png, relative to the working directory.
        ScreenDriver.screenshot(main, java.io.File("target/dash-home.png"))
    }
}
