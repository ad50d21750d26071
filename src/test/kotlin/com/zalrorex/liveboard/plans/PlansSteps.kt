package com.zalrorex.liveboard.plans

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.ScreenDriver.click
import com.zalrorex.liveboard.authentication.ScreenDriver.type
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.pages.dialogs.SubscriptionDialog
import com.zalrorex.liveboard.widget.redesign.drawer.AccountDrawerFragment
import com.zalrorex.liveboard.widget.redesign.drawer.CreateBoardDrawerFragment
import org.json.JSONObject
import org.junit.Assert.assertTrue

/** The steps the plans jobs share. */
object PlansSteps {
    /** An account made on the web app, with one board there. */
    fun account(email: String, password: String = "secret123") {
        Steps.backend("POST", "session", JSONObject().put("name", "Fractions"), Steps.signUpOnBackend(email, password))
    }

    /** Signs in by email on the sign-in screen as the launcher starts it; returns the dashboard MainActivity shows. */
    fun dashboard(email: String, password: String = "secret123"): FragmentActivity {
        val signIn = Steps.signInScreen()
        click(signIn, Steps.text(R.string.log_in))
        click(signIn, Steps.text(R.string.continue_with_email))
        type(signIn, 0, email)
        type(signIn, 1, password)
        click(signIn, Steps.text(R.string.log_in))
        return ScreenDriver.start(Steps.waitForStarted(Steps.MAIN)) as FragmentActivity
    }

    /** The fragments the activity shows, its dialogs and their children included. */
    fun fragments(activity: FragmentActivity): List<Fragment> {
        fun all(list: List<Fragment>): List<Fragment> = list.flatMap { listOf(it) + all(it.childFragmentManager.fragments) }
        return all(activity.supportFragmentManager.fragments)
    }

    inline fun <reified T : Fragment> shown(activity: Activity): T? =
        fragments(activity as FragmentActivity).filterIsInstance<T>().lastOrNull { it.isResumed }

    /** The account drawer's plans entry, from the dashboard's account tab; returns the plans screen once it shows the plans. */
    fun plansFromTheAccountDrawer(activity: FragmentActivity): View {
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu.performIdentifierAction(R.id.bottom_nav_account, 0)
        assertTrue(waitFor { shown<AccountDrawerFragment>(activity) != null })
        shown<AccountDrawerFragment>(activity)!!.requireView().findViewById<View>(R.id.subscription).performClick()
        assertTrue(plansShown(activity))
        // A purchase tap starts an account sync, which is dropped while the start's own sync runs
        assertTrue(waitFor { AccountTaskExecutor.getInstance(activity.application).getTasks().isEmpty() })
        return shown<SubscriptionDialog>(activity)!!.requireView()
    }

    /** The plans screen shows the backend's plans with Play's prices. */
    fun plansShown(activity: FragmentActivity) =
        waitFor { shown<SubscriptionDialog>(activity)?.view?.findViewById<TextView>(R.id.plan_price)?.text == "$9.99" }

    /** The home's new-board button, then the create-from-PDF item of the drawer it opens. */
    fun importPdf(activity: FragmentActivity) {
        assertTrue(waitFor { activity.findViewById<View>(R.id.new_board)?.isShown == true })
        activity.findViewById<View>(R.id.new_board).performClick()
        assertTrue(waitFor { shown<CreateBoardDrawerFragment>(activity) != null })
        shown<CreateBoardDrawerFragment>(activity)!!.requireView().findViewById<View>(R.id.typePdf).performClick()
        ScreenDriver.idle()
    }

    /** Whether the app asked Android for a PDF from the device's files since the last look. */
    fun pdfPickerAsked() = generateSequence { ScreenDriver.nextStarted() }.any { it.action == Intent.ACTION_GET_CONTENT }
}
