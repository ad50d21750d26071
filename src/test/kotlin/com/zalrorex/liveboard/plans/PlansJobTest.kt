package com.zalrorex.liveboard.plans

import android.view.View
import android.widget.TextView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver.idle
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.authentication.Steps.text
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.pages.dialogs.SubscriptionActivatedDialog
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.plans.PlansSteps.dashboard
import com.zalrorex.liveboard.plans.PlansSteps.importPdf
import com.zalrorex.liveboard.plans.PlansSteps.shown
import com.zalrorex.liveboard.settings.SettingsScreens.drawersIntent
import com.zalrorex.liveboard.settings.SettingsScreens.startSettings
import com.zalrorex.liveboard.settings.SettingsScreens.tap
import com.zalrorex.liveboard.settings.SettingsScreens.texts
import localbackend.FREE_PLAN
import localbackend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * See the plans from the account drawer; a purchase that Play hands in reaches the
 * backend, the plan changes and the premium PDF import opens; once the backend lets it lapse, restore
 * purchases in settings finds it again.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PlansJobTest {
    private lateinit var play: PlayStore

    @Before
    fun setUp() {
        LocalBackend.start(Steps.app)
        Steps.device()
        play = PlayStore.install(Steps.app)
        PlansSteps.account("ann@example.com")
    }

    @Test
    fun plansFromTheAccountDrawerAndAPurchase() {
        val main = dashboard("ann@example.com")
        val plans = PlansSteps.plansFromTheAccountDrawer(main)
        assertEquals("Pro", plans.findViewById<TextView>(R.id.plan_name).text.toString())

        plans.findViewById<View>(R.id.action_button).performClick()
        assertTrue(waitFor { play.flowsLaunched == 1 })
        play.buy("liveboard.pro.monthly")
        assertTrue(waitFor { shown<SubscriptionActivatedDialog>(main) != null })
        val activated = shown<SubscriptionActivatedDialog>(main)!!.requireView()
        assertEquals("You are now on the Pro plan.", activated.findViewById<TextView>(R.id.message).text.toString())
        assertEquals("pro-monthly", LocalBackend.state.userByEmail("ann@example.com")!!.planId)
        assertEquals(false, AccountPreferencesFactory.accountsPreferences.getCurrentAccount()!!.isSubscriptionFree)

        // The premium import is now open: the PDF picker is asked for
        shown<SubscriptionActivatedDialog>(main)!!.dismiss()
        main.supportFragmentManager.popBackStack()
        idle()
        importPdf(main)
        assertTrue(PlansSteps.pdfPickerAsked())

        // Play renews the plan, but the backend never hears of it and lets it lapse; the app's next
        // sync (its start runs one) sees the account free, and settings' restore finds Play's purchase again
        synchronized(LocalBackend.state) { LocalBackend.state.userByEmail("ann@example.com")!!.planId = FREE_PLAN }
        AccountTaskExecutor.getInstance(Steps.app).syncAccountData()
        assertTrue(waitFor { AccountPreferencesFactory.accountsPreferences.getCurrentAccount()!!.isSubscriptionFree })
        startSettings(drawersIntent)
        tap(text(R.string.pref_restore_purchase))
        assertTrue(waitFor { text(R.string.purchase_restored_dialog_title) in texts() })
        assertEquals("pro-monthly", LocalBackend.state.userByEmail("ann@example.com")!!.planId)
        assertEquals(false, AccountPreferencesFactory.accountsPreferences.getCurrentAccount()!!.isSubscriptionFree)
    }
}
