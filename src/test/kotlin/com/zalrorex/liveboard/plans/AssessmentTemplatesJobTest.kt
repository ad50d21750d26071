/*
 * Drives the dashboard's assessment tab against the local backend. One template with two questions
 * is stored for the account, the first row of the template list is tapped, and the preview must
 * show the template's title and both questions before its back button closes it. Each check polls
 * with waitFor, because the list and the preview fill in from the backend asynchronously.
 */
package com.zalrorex.liveboard.plans

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver.idle
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.pages.fragments.assessment.dashboard.AssessmentDashboardFragment
import com.zalrorex.liveboard.pages.fragments.assessments.AssessmentTemplatesFragment
import com.zalrorex.liveboard.plans.PlansSteps.dashboard
import com.zalrorex.liveboard.plans.PlansSteps.shown
import localbackend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Browse the assessment templates on the dashboard's tab and preview one. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AssessmentTemplatesJobTest {
    /**
     * The order matters: the backend starts first, then the device and the account are set up, and
     * the template is added for an account that already exists.
     */
    @Before
    fun setUp() {
        LocalBackend.start(Steps.app)
        Steps.device()
        PlansSteps.account("ann@example.com")
        fun choice(id: String, text: String, correct: Boolean) = mapOf("id" to id, "text" to text, "isCorrect" to correct)
        // choice builds one answer option in the map shape addTemplate takes. The single-choice
        // question gets one correct and one wrong option, the open-ended one gets none, and
        // orderWeight 1 and 2 put them in that order.
        LocalBackend.addTemplate("ann@example.com", "Fractions quiz", listOf(
            mapOf("id" to "q1", "type" to "single-choice", "content" to "1/2 + 1/4 = ?", "orderWeight" to 1,
                "options" to listOf(choice("a", "3/4", true), choice("b", "2/6", false))),
            mapOf("id" to "q2", "type" to "open-ended", "content" to "Why?", "orderWeight" to 2)))
    }

    @Test
    fun browseTheTemplatesAndPreviewOne() {
        val main = dashboard("ann@example.com")
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.bottom_bav_assessment
        // list is a lambda so that each call looks the fragment up again; right after the tab is
        // selected the fragment may not be resumed yet and shown returns null.
        val list = { shown<AssessmentTemplatesFragment>(main)?.view?.findViewById<RecyclerView>(R.id.assessment_list) }
        // Waits until row 0 is bound, since findViewHolderForAdapterPosition returns null for a
        // row that has not been laid out.
        assertTrue(waitFor { list()?.findViewHolderForAdapterPosition(0) != null })
        list()!!.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        assertTrue(waitFor { shown<AssessmentDashboardFragment>(main)?.view?.findViewById<TextView>(R.id.title)?.text == "Fractions quiz" })
        val preview = shown<AssessmentDashboardFragment>(main)!!.requireView()
        val questions = preview.findViewById<RecyclerView>(R.id.questions_recycler_view)
        // Two items, one for each question added in setUp.
        assertTrue(waitFor { questions.adapter?.itemCount == 2 })
        preview.findViewById<View>(R.id.back_button).performClick()
        // idle lets the back navigation finish before the check that no resumed preview fragment
        // is left.
        idle()
        assertTrue(shown<AssessmentDashboardFragment>(main) == null)
    }
}
