/*
 * Runs an assessment from the participant's side. Another device stands in as the tutor: it shares
 * a board with drawing enabled and drives the assessment through backend calls. This device signs
 * in, joins by the share code and opens the joined board. It answers through the assessment board
 * fragment's option lists and the submitted paper is checked in the backend state. After the tutor
 * ends the assessment, the marked state of each option is read from the list adapters.
 */
package com.zalrorex.liveboard.calls

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.board.BoardSteps
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.data.AnswerAdapterModel
import com.zalrorex.liveboard.domain.data.MarkedAnswerType
import com.zalrorex.liveboard.pages.fragments.assessment.board.AssessmentBoardFragment
import com.zalrorex.liveboard.persistence.models.analytic.BoardOpenType
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity
import com.zalrorex.liveboard.plans.PlansSteps.shown
import com.zalrorex.liveboard.session.OtherDevice
import com.zalrorex.liveboard.util.adapter.SimpleAdapter
import localbackend.LocalBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The assessment from the participant's side: this device joined the tutor's shared board; the tutor
 * starts an assessment, the participant answers and submits on the board, the tutor ends it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AssessmentParticipantJobTest {
    @Test
    fun theParticipantAnswersAndSubmitsAndSeesTheMarkedPaperOnceTheOwnerEndsIt() {
        // The backend, the tutor's template and the shared board are all set up before this device
        // signs in.
        LocalBackend.start(Steps.app)
        val tutor = OtherDevice("tess@example.com", "Tess")
        val template = CallsSteps.fractionsQuiz("tess@example.com")
        val code = tutor.sharesBoard(1, JSONObject().put("drawingEnabledOnJoin", true))
        BoardSteps.signedIn("bob@example.com")
        // Joins through the session task with the code the tutor's share returned; first is the
        // local board entity for the joined session.
        val joined = BoardSteps.taskResult<DrawingEntity>(SessionTaskExecutor.TASK_JOIN_SESSION) {
            openSessionByCode(code, BoardOpenType.JoinBoardTypes.Code)
        }.first
        val screen = BoardSteps.openAsDashboard(joined.id)
        // This device's user id on the backend, which the tutor names when starting the
        // assessment.
        val me = LocalBackend.state.userByEmail("bob@example.com")!!.id

        // The tutor attaches it (the participant gets no paper yet), then starts it: the paper opens with its questions
        val assessmentId = tutor.attachesAssessment(template)
        // Waits up to 2000 ms and expects no paper, because attaching alone must not open the
        // assessment board.
        assertFalse(waitFor(2_000) { shown<AssessmentBoardFragment>(screen) != null })
        tutor.startsAssessment(assessmentId, listOf(me))
        fun questions() = shown<AssessmentBoardFragment>(screen)?.view?.findViewById<RecyclerView>(R.id.question_recycler_view)
        fun options(question: Int) = questions()!!.getChildAt(question).findViewById<RecyclerView>(R.id.option_list)
        // Waits until both questions and the second question's two options are laid out, since
        // options reads child views.
        assertTrue(waitFor { questions()?.childCount == 2 && options(1).childCount == 2 })
        assertEquals("Fractions quiz", shown<AssessmentBoardFragment>(screen)!!.requireView().findViewById<TextView>(R.id.title).text)

        // Bob taps 3/4 and 2/6, then submits
        options(0).getChildAt(0).findViewById<View>(R.id.answer).performClick()
        options(1).getChildAt(1).findViewById<View>(R.id.answer).performClick()
        shown<AssessmentBoardFragment>(screen)!!.requireView().findViewById<View>(R.id.action_button).performClick()
        // A lambda, so each call rereads the backend state; single() asserts that there is exactly
        // one paper.
        val paper = { LocalBackend.state.assessments[assessmentId]!!.papers.single() }
        assertTrue(waitFor { paper().submittedAt != null })
        assertEquals(mapOf("q1" to "a", "q2" to "d"), paper().answers.mapValues { it.value["optionId"] })
        // Submitting closes the assessment board, and a toast confirms the submission.
        assertTrue(waitFor { shown<AssessmentBoardFragment>(screen) == null })
        assertEquals(Steps.text(R.string.msg_participant_submitted_assessment), ShadowToast.getTextOfLatestToast())

        // The tutor ends it: Bob's board shows his paper marked
        tutor.endsAssessment(assessmentId)
        // Reads each option's marked type from the adapter's items, or null while the adapter is
        // not a SimpleAdapter.
        fun marks(question: Int) = (options(question).adapter as? SimpleAdapter<*, *>)?.items?.map { (it as? AnswerAdapterModel)?.markedAnswerType }
        assertTrue(waitFor { questions()?.childCount == 2 && marks(1)?.size == 2 })
        // For q1, a was chosen and right, and b stays default. For q2, c was right but skipped,
        // and d was chosen and wrong. The action button is hidden on the marked paper.
        assertEquals(listOf(MarkedAnswerType.MARKED_CORRECT, MarkedAnswerType.DEFAULT), marks(0))
        assertEquals(listOf(MarkedAnswerType.SKIPPED_CORRECT, MarkedAnswerType.MARKED_WRONG), marks(1))
        assertFalse(shown<AssessmentBoardFragment>(screen)!!.requireView().findViewById<View>(R.id.action_button).isShown)
    }
}
