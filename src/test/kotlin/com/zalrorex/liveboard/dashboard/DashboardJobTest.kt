package com.zalrorex.liveboard.dashboard

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.ScreenDriver.click
import com.zalrorex.liveboard.authentication.ScreenDriver.type
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.authentication.Steps.backend
import com.zalrorex.liveboard.authentication.Steps.signInScreen
import com.zalrorex.liveboard.authentication.Steps.signUpOnBackend
import com.zalrorex.liveboard.authentication.Steps.text
import com.zalrorex.liveboard.authentication.Steps.waitForStarted
import com.zalrorex.liveboard.pages.activities.MainActivity
import com.zalrorex.liveboard.pages.fragments.DashboardFragment
import localbackend.LocalBackend
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MainActivity, started signed in by the sign-in screen, shows the dashboard with the account's boards. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DashboardJobTest {

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun boardsList(activity: Activity): View? = activity.findViewById(R.id.board_list)

    @Test
    fun signedInStartShowsTheBoardsList() {
        LocalBackend.start(Steps.app)
        val token = signUpOnBackend("ann@example.com", "secret123")
        // A board made on the web app with the same account.
        backend("POST", "session", JSONObject().put("name", "Algebra lesson"), token)

        val signIn = signInScreen()
        click(signIn, text(R.string.log_in))
        click(signIn, text(R.string.continue_with_email))
        type(signIn, 0, "ann@example.com")
        type(signIn, 1, "secret123")
        click(signIn, text(R.string.log_in))
        val main = ScreenDriver.start(waitForStarted(Steps.MAIN)) as MainActivity

        assertTrue(main.supportFragmentManager.findFragmentById(R.id.main_fragment_container) is DashboardFragment)
        assertTrue("the board synced from the backend is listed", waitFor {
            boardsList(main)?.let { "Algebra lesson" in texts(it) } == true
        })
    }
}
