/*
 * Checks that a purchase carrying a token the backend already ties to another user is not applied.
 * A second user is stored with that token, and the signed-in account buys through the test store
 * with the same token. The app must then show its failure toast, while the backend plan stays free
 * and the stored account stays marked free.
 */
package com.zalrorex.liveboard.plans

import android.view.View
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.plans.PlansSteps.dashboard
import localbackend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** A purchase the backend refuses (it belongs to another account) leaves the account unpaid and says so. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PurchaseRefusedRuleTest {
    @Test
    fun aPurchaseOfAnotherAccountIsRefused() {
        LocalBackend.start(Steps.app)
        Steps.device()
        val play = PlayStore.install(Steps.app)
        Steps.signUpOnBackend("bob@example.com", "secret123")
        // Writing the token straight into backend state ties it to the other user without a real
        // purchase.
        LocalBackend.state.userByEmail("bob@example.com")!!.purchaseToken = "bobs-token"
        PlansSteps.account("ann@example.com")

        val main = dashboard("ann@example.com")
        PlansSteps.plansFromTheAccountDrawer(main).findViewById<View>(R.id.action_button).performClick()
        assertTrue(waitFor { play.flowsLaunched == 1 })
        // This token matches the one stored for the other user above, which is what the refusal
        // checked next depends on.
        play.buy("liveboard.pro.monthly", token = "bobs-token")
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Could not confirm your purchase with the server" })
        assertEquals("free", LocalBackend.state.userByEmail("ann@example.com")!!.planId)
        assertEquals(true, AccountPreferencesFactory.accountsPreferences.getCurrentAccount()!!.isSubscriptionFree)
    }
}
