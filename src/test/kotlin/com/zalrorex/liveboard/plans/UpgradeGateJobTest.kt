/*
 * Drives a fresh account's dashboard into the PDF import and checks the gate from start to end.
 * The PDF picker is never asked for, and the UpgradeDialog's success button opens the plans.
 * Afterwards the account still counts as free.
 */
package com.zalrorex.liveboard.plans

import android.view.View
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.pages.dialogs.UpgradeDialog
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.plans.PlansSteps.dashboard
import com.zalrorex.liveboard.plans.PlansSteps.importPdf
import com.zalrorex.liveboard.plans.PlansSteps.plansShown
import com.zalrorex.liveboard.plans.PlansSteps.shown
import localbackend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Without a plan the PDF import stays locked; the upgrade prompt shows and leads to the plans. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class UpgradeGateJobTest {
    @Before
    fun setUp() {
        // Setup runs in this order: backend, device, Play, then the account that the test later
        // opens by its email.
        LocalBackend.start(Steps.app)
        Steps.device()
        PlayStore.install(Steps.app)
        PlansSteps.account("ann@example.com")
    }

    @Test
    fun anUnpaidAccountMeetsTheUpgradePromptAndThePlans() {
        val main = dashboard("ann@example.com")
        importPdf(main)
        assertFalse(PlansSteps.pdfPickerAsked())
        shown<UpgradeDialog>(main)!!.requireView().findViewById<View>(R.id.success_button).performClick()
        assertTrue(plansShown(main))
        // Opening the plans buys nothing, so the stored current account still has a free
        // subscription.
        assertEquals(true, AccountPreferencesFactory.accountsPreferences.getCurrentAccount()!!.isSubscriptionFree)
    }
}
