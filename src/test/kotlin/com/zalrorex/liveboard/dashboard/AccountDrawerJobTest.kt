/*
 * Signs an account in against the local backend, then opens each account drawer entry in turn
 * through the drawer helper and checks what that entry starts. The tour entry comes first so that
 * its board intent can be kept and opened again near the end, after the settings intent has been
 * captured. Started intents are read from ScreenDriver one at a time and filtered by action, so
 * each check picks up the intent its own entry fired.
 */
package com.zalrorex.liveboard.dashboard

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.authentication.Steps.text
import com.zalrorex.liveboard.board.BoardSteps
import com.zalrorex.liveboard.dashboard.Dash.tap
import com.zalrorex.liveboard.dashboard.Dash.waitShows
import com.zalrorex.liveboard.pages.dialogs.SubscriptionDialog
import com.zalrorex.liveboard.plans.PlansSteps
import com.zalrorex.liveboard.settings.SettingsScreens
import localbackend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.zip.ZipInputStream

/** The account drawer opens the product tour, the plans screen, the support email with the log file, the tutorials link and settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AccountDrawerJobTest {
    @Before
    fun startBackend() {
        // The backend is started for each test, so the account and boards below are made on a
        // backend belonging to this run.
        LocalBackend.start(Steps.app)
    }

    /**
     * Every entry sits behind the bottom bar's account button, so the drawer is opened again
     * before each entry is tapped by its shown label.
     */
    private fun drawer(entry: Int) {
        tap(R.id.bottom_nav_account)
        tap(text(entry))
    }

    @Test
    fun drawerEntries() {
        PlansSteps.account("ann@example.com")
        val main = Dash.signIn("ann@example.com") as FragmentActivity
        waitShows("Fractions")

        // The tour's first step points at the new-board button; its next step makes the tour's board
        drawer(R.string.drawer_product_tour)
        waitShows(text(R.string.product_tour_1_step_title))
        tap(text(R.string.product_tour_action_button_next))
        val tourBoard = Steps.waitForStarted(Steps.BOARD)

        drawer(R.string.drawer_plans)
        assertTrue(waitFor { PlansSteps.shown<SubscriptionDialog>(main) != null })
        // Popping the back stack closes the subscription dialog, and the idle lets the main screen
        // settle before the next drawer tap.
        main.supportFragmentManager.popBackStack()
        ScreenDriver.idle()

        // The mail app gets the app's zipped logs through the FileProvider
        drawer(R.string.drawer_have_question)
        var mail: Intent? = null
        // The intent is saved in mail because waitFor only reports whether an ACTION_SEND intent
        // turned up; started intents with other actions are taken and skipped.
        assertTrue(waitFor { ScreenDriver.nextStarted()?.takeIf { it.action == Intent.ACTION_SEND }?.also { mail = it } != null })
        val log = mail!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.zalrorex.liveboard.fileProvider", log.authority)
        ZipInputStream(main.contentResolver.openInputStream(log)).use { assertEquals("app.log", it.nextEntry!!.name) }
        // The mail body ends with the app version and the signed-in email, on separate lines.
        assertTrue(mail!!.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("App version: 6.6.6\nAccount: ann@example.com"))

        // Tutorials open their https link in a browser
        drawer(R.string.tutorials)
        var page: Intent? = null
        assertTrue(waitFor { ScreenDriver.nextStarted()?.takeIf { it.action == Intent.ACTION_VIEW }?.also { page = it } != null })
        assertEquals("https", page!!.data!!.scheme)

        drawer(R.string.settings)
        val settingsIntent = Steps.waitForStarted(SettingsScreens.SETTINGS)

        // The tour's board is opened only now, after the other entries, and its drawing shows page
        // number 0, the first page.
        assertEquals(0, BoardSteps.drawingFragment(ScreenDriver.start(tourBoard)).getCurrentPageNumber())

        val settings = SettingsScreens.startSettings(settingsIntent)
        assertEquals("ann@example.com", settings.findViewById<TextView>(R.id.accountEmail).text.toString())
    }
}
