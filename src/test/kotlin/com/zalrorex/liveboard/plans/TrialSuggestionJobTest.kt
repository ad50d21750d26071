package com.zalrorex.liveboard.plans

import android.view.View
import android.widget.TextView
import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.network.unleash.UnleashClient
import com.zalrorex.liveboard.pages.dialogs.TrialSuggestionDialog
import com.zalrorex.liveboard.plans.PlansSteps.dashboard
import com.zalrorex.liveboard.plans.PlansSteps.shown
import localbackend.LocalBackend
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The trial suggestion MainActivity offers a new free
 * account follows the toggle held on the backend; changed there, the app's next start shows the other variant.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TrialSuggestionJobTest {
    private lateinit var play: PlayStore

    @Before
    fun setUp() {
        LocalBackend.start(Steps.app)
        Steps.device()
        play = PlayStore.install(Steps.app)
        PlansSteps.account("ann@example.com")
    }

    /** The backend's toggle "android-trial-suggestion" set to a variant whose payload is the dialog's content. */
    private fun trialVariant(name: String, title: String) {
        val payload = JSONObject().put("name", name).put("show", true).put("title", title)
            .put("subtitle", "Pro for two weeks").put("features", JSONArray(listOf("Unlimited boards", "Calls")))
            .put("googleProductId", "liveboard.pro.monthly").put("upgradeButtonText", "Start trial").put("skipButtonText", "Later")
        synchronized(LocalBackend.state) {
            LocalBackend.state.toggles["android-trial-suggestion"] = mapOf("enabled" to true,
                "variant" to mapOf("name" to name, "enabled" to true, "payload" to mapOf("type" to "json", "value" to payload.toString())))
        }
    }

    /** The app's process starts (as LiveBoardApplication does): its Unleash client fetches the backend's toggles. */
    private fun appStarts(variant: String) {
        UnleashClient.init(Steps.app as LiveBoardApplication)
        assertTrue(waitFor { UnleashClient.unleashClient.getVariant("android-trial-suggestion").name == variant })
    }

    private fun trialTitle(main: androidx.fragment.app.FragmentActivity) =
        shown<TrialSuggestionDialog>(main)?.view?.findViewById<TextView>(R.id.title)?.text?.toString()

    @Test
    fun theTrialSuggestionFollowsTheBackendsToggle() {
        trialVariant("gift", "Your gift: two weeks of Pro")
        appStarts("gift")
        val main = dashboard("ann@example.com")
        assertTrue(waitFor { trialTitle(main) == "Your gift: two weeks of Pro" })
        // The plan's price as Play lists it
        assertEquals("Free during the trial, then $9.99",
            shown<TrialSuggestionDialog>(main)!!.requireView().findViewById<TextView>(R.id.subtitle).text.toString())

        trialVariant("plain", "Try Pro free")
        appStarts("plain")
        val again = ScreenDriver.start(Steps.launch()) as androidx.fragment.app.FragmentActivity
        assertTrue(waitFor { trialTitle(again) == "Try Pro free" })

        // Taking the trial (once the dialog's own account sync is done: a tap during it is dropped):
        // Play's purchase reaches the backend and the suggestion closes
        assertTrue(waitFor { AccountTaskExecutor.getInstance(Steps.app).getTasks().isEmpty() })
        shown<TrialSuggestionDialog>(again)!!.requireView().findViewById<View>(R.id.primaryButton).performClick()
        assertTrue(waitFor { play.flowsLaunched == 1 })
        play.buy("liveboard.pro.monthly")
        assertTrue(waitFor { shown<TrialSuggestionDialog>(again) == null })
        assertEquals("pro-monthly", LocalBackend.state.userByEmail("ann@example.com")!!.planId)
    }
}
