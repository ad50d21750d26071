/*
 * Drives an assessment end to end from the owner's board. The board is created and shared, two
 * other devices join the session, and the owner attaches and starts the template through the
 * picker and the templates dialog. One participant submits straight to the backend, and the owner
 * ends the assessment through the warning dialog. Progress is checked both in the local backend's
 * stored assessment status and in the result list on the owner's screen, which rows reads as
 * name-to-[answer, status] pairs.
 */
package com.zalrorex.liveboard.calls

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.authentication.Steps.text
import com.zalrorex.liveboard.board.BoardSteps
import com.zalrorex.liveboard.calls.CallsSteps.tap
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.data.BoardOptions
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.pages.dialogs.AssessmentEndWarningDialog
import com.zalrorex.liveboard.pages.fragments.AssessmentPickerFragment
import com.zalrorex.liveboard.pages.fragments.assessment.board.AssessmentBoardFragment
import com.zalrorex.liveboard.pages.fragments.assessment.result.AssessmentResultFragment
import com.zalrorex.liveboard.pages.fragments.assessments.AssessmentTemplatesDialog
import com.zalrorex.liveboard.plans.PlansSteps.shown
import com.zalrorex.liveboard.session.OtherDevice
import com.zalrorex.liveboard.widget.redesign.item.ListItem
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
 * On the live board the owner attaches an assessment template and starts it; a
 * participant answers and submits; the owner ends it and sees the results.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AssessmentJobTest {
    /**
     * Runs before each test: after signing in, it stores the quiz template on the backend under
     * the owner's account.
     */
    @Before
    fun signIn() {
        LocalBackend.start(Steps.app)
        BoardSteps.signedIn("ann@example.com", plan = "pro-monthly")  // a free plan takes one participant
        CallsSteps.fractionsQuiz("ann@example.com")
    }

    /**
     * Reads only the rows the RecyclerView has laid out as children, so a participant scrolled off
     * screen would be missing, and a duplicate name keeps its last row.
     */
    private fun rows(screen: Activity): Map<String, List<String>> {
        val list = shown<AssessmentResultFragment>(screen)!!.requireView().findViewById<RecyclerView>(R.id.participants_recycler_view)
        return (0 until list.childCount).map(list::getChildAt).associate { row ->
            row.findViewById<ListItem>(R.id.user).title!!.text.toString() to listOf(R.id.answer, R.id.status).map { row.findViewById<TextView>(it).text.toString() }
        }
    }

    @Test
    fun theOwnerStartsAnAssessmentAParticipantSubmitsTheOwnerEndsItAndSeesTheResults() {
        val board = CallsSteps.newBoard()
        val screen = BoardSteps.openAsDashboard(board.id)
        // Sharing through the session task gives the board a server id, which the other devices
        // use to join.
        BoardSteps.taskResult<Any?>(SessionTaskExecutor.TASK_SHARE_SESSION) { shareSession(board.id, BoardOptions()) }
        // Both !! assert that the board exists locally and that sharing gave it a server id.
        val sessionId = DrawingManager.getBoard(board.id)!!.serverId!!
        val bob = OtherDevice("bob@example.com", "Bob").apply { joins(sessionId) }
        OtherDevice("cy@example.com", "Cy").joins(sessionId)

        // Ann attaches the template from the board's assessment picker, shown right after sharing, and starts it
        assertTrue(waitFor { screen.findViewById<View>(R.id.assessment_button).isShown })
        tap(screen, R.id.assessment_button)
        assertTrue(waitFor { shown<AssessmentPickerFragment>(screen)?.view?.findViewById<View>(R.id.action_button)?.isShown == true })
        shown<AssessmentPickerFragment>(screen)!!.requireView().findViewById<View>(R.id.action_button).performClick()
        assertTrue(waitFor { shown<AssessmentTemplatesDialog>(screen)?.view?.findViewById<RecyclerView>(R.id.assessment_recycler_view)?.adapter?.itemCount == 1 })
        shown<AssessmentTemplatesDialog>(screen)!!.requireView().findViewById<View>(R.id.add_button).performClick()
        assertTrue(waitFor { shown<AssessmentBoardFragment>(screen)?.view?.findViewById<TextView>(R.id.title)?.text == "Fractions quiz" })
        // single() also asserts that attaching made exactly one assessment on the backend.
        val assessmentId = LocalBackend.state.assessments.values.single().id
        shown<AssessmentBoardFragment>(screen)!!.requireView().findViewById<View>(R.id.action_button).performClick()
        // Starting is confirmed in the backend state, then the result list must show exactly the
        // two joined participants.
        assertTrue(waitFor { LocalBackend.state.assessments[assessmentId]!!.status == "in-progress" })
        assertTrue(waitFor { shown<AssessmentResultFragment>(screen) != null && rows(screen).keys == setOf("Bob Ray", "Cy Ray") })

        // Bob's app submits his paper with one answer right
        val paper = Steps.backend("GET", "assessment-paper/by-assessment/$assessmentId", token = bob.token).getString("id")
        // Answers a for q1, which is right, and d for q2, which is wrong (the right answer is c).
        // This gives the 1/2 score checked below.
        Steps.backend("POST", "assessment-paper/$paper/submit", JSONObject().put("answers", JSONArray()
            .put(JSONObject().put("questionId", "q1").put("optionId", "a"))
            .put(JSONObject().put("questionId", "q2").put("optionId", "d"))), token = bob.token)

        // Ann ends it while Cy is still answering: the warning, then the results
        shown<AssessmentBoardFragment>(screen)!!.requireView().findViewById<View>(R.id.action_button).performClick()
        // Ending while one participant has not submitted brings up the warning dialog, and its
        // primary button confirms the end.
        assertTrue(waitFor { shown<AssessmentEndWarningDialog>(screen) != null })
        shown<AssessmentEndWarningDialog>(screen)!!.requireView().findViewById<View>(R.id.primary_button).performClick()
        assertTrue(waitFor { LocalBackend.state.assessments[assessmentId]!!.status == "completed" })
        val submitted = text(R.string.assessment_status_submitted)
        // The row of the participant who submitted is awaited first; the one who sent nothing is
        // then read once with 0/2 and the not-submitted status.
        assertTrue(waitFor { rows(screen)["Bob Ray"] == listOf("1/2", submitted) })
        assertEquals(listOf("0/2", text(R.string.assessment_status_not_submitted)), rows(screen)["Cy Ray"])
    }
}
