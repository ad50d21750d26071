package com.zalrorex.liveboard.calls

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.ScreenDriver.idle
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps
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
import com.zalrorex.liveboard.plans.PlansSteps.fragments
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
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Issue 15 job 3: on the live board the owner attaches an assessment template and starts it; a
 * participant answers and submits; the owner ends it and sees the results.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AssessmentJobTest {
    @Before
    fun signIn() {
        LocalBackend.start(Steps.app)
        org.robolectric.shadows.ShadowLog.stream = System.out
        BoardSteps.signedIn("ann@example.com", plan = "pro-monthly")
        fun choice(id: String, text: String, correct: Boolean) = mapOf("id" to id, "content" to text, "isCorrect" to correct)
        LocalBackend.addTemplate("ann@example.com", "Fractions quiz", listOf(
            mapOf("id" to "q1", "type" to "single-choice", "content" to "1/2 + 1/4 = ?", "orderWeight" to 1,
                "options" to listOf(choice("a", "3/4", true), choice("b", "2/6", false))),
            mapOf("id" to "q2", "type" to "single-choice", "content" to "1/3 + 1/3 = ?", "orderWeight" to 2,
                "options" to listOf(choice("c", "2/3", true), choice("d", "2/6", false)))))
    }

    /** A participant's app: the account joins the session and writes itself online; returns its token. */
    private fun participantJoins(sessionId: String, email: String, name: String): String {
        val login = Steps.backend("POST", "auth/sign-up", JSONObject().put("email", email).put("password", "secret123")
            .put("firstName", name.substringBefore(" ")).put("lastName", name.substringAfter(" ")).put("termsAndPrivacyAccepted", true))
        val token = login.getString("accessToken")
        Steps.backend("POST", "session/$sessionId/join", token = token)
        FirebaseDatabase.getInstance(LocalBackend.state.databaseUrl)
            .getReference("sessions_v3/$sessionId/participants/${login.getJSONObject("user").getString("id")}")
            .setValue(mapOf("name" to name, "deviceId" to "$email-device", "online" to true, "status" to 1,
                "drawingEnabled" to true, "statusChangeDate" to ServerValue.TIMESTAMP))
        return token
    }

    private fun shot(screen: Activity, name: String) = ScreenDriver.screenshot(screen, File("target/$name.png"))

    @Test
    fun theOwnerStartsAnAssessmentAParticipantSubmitsTheOwnerEndsItAndSeesTheResults() {
        val board = CallsSteps.newBoard()
        val screen = BoardSteps.openAsDashboard(board.id)
        BoardSteps.taskResult<Any?>(SessionTaskExecutor.TASK_SHARE_SESSION) { shareSession(board.id, BoardOptions()) }
        val sessionId = DrawingManager.getBoard(board.id)!!.serverId!!
        val bob = participantJoins(sessionId, "bob@example.com", "Bob Ray")
        participantJoins(sessionId, "cy@example.com", "Cy Moss")

        tap(screen, R.id.assessment_button)
        assertTrue(waitFor { shown<AssessmentPickerFragment>(screen)?.view?.findViewById<View>(R.id.action_button)?.isShown == true })
        shot(screen, "as-picker")
        shown<AssessmentPickerFragment>(screen)!!.requireView().findViewById<View>(R.id.action_button).performClick()
        idle()
        println("FRAGS ${fragments(screen as androidx.fragment.app.FragmentActivity)}")
        assertTrue(waitFor { shown<AssessmentTemplatesDialog>(screen)?.view?.findViewById<RecyclerView>(R.id.assessment_recycler_view)?.adapter?.itemCount == 1 })
        shot(screen, "as-templates")
        shown<AssessmentTemplatesDialog>(screen)!!.requireView().findViewById<View>(R.id.add_button).performClick()
        idle()
        assertTrue(waitFor { shown<AssessmentBoardFragment>(screen)?.view?.findViewById<TextView>(R.id.title)?.text == "Fractions quiz" })
        shot(screen, "as-created")
        val assessmentId = LocalBackend.state.assessments.values.single().id
        shown<AssessmentBoardFragment>(screen)!!.requireView().findViewById<View>(R.id.action_button).performClick()
        idle(1000)
        println("TOAST ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}")
        println("PARTS ${androidx.lifecycle.ViewModelProvider(screen as androidx.fragment.app.FragmentActivity)[com.zalrorex.liveboard.viewmodel.BoardViewModel::class.java].participantsLiveData.value}")
        assertTrue(waitFor { LocalBackend.state.assessments[assessmentId]!!.status == "in-progress" })
        assertTrue(waitFor { shown<AssessmentResultFragment>(screen) != null })
        idle(1000)
        shot(screen, "as-started")

        // Bob's app answers and submits his paper
        val paper = Steps.backend("GET", "assessment-paper/by-assessment/$assessmentId", token = bob).getString("id")
        Steps.backend("POST", "assessment-paper/$paper/submit", JSONObject().put("answers", JSONArray()
            .put(JSONObject().put("questionId", "q1").put("optionId", "a"))
            .put(JSONObject().put("questionId", "q2").put("optionId", "d"))), token = bob)

        // Ann ends it while Cy is still answering: the warning, then the results
        shown<AssessmentBoardFragment>(screen)!!.requireView().findViewById<View>(R.id.action_button).performClick()
        assertTrue(waitFor { shown<AssessmentEndWarningDialog>(screen) != null })
        shot(screen, "as-warning")
        shown<AssessmentEndWarningDialog>(screen)!!.requireView().findViewById<View>(R.id.primary_button).performClick()
        assertTrue(waitFor { LocalBackend.state.assessments[assessmentId]!!.status == "completed" })
        idle(3000)
        shot(screen, "as-results")
        val rows = shown<AssessmentResultFragment>(screen)!!.requireView().findViewById<RecyclerView>(R.id.participants_recycler_view)
        for (r in 0 until rows.childCount) { val v = rows.getChildAt(r); println("ROW ${v.findViewById<TextView>(R.id.answer).text} ${v.findViewById<TextView>(R.id.status).text} ${v.findViewById<TextView>(R.id.duration).text}") }
        rows.getChildAt(0).findViewById<View>(R.id.user).performClick()
        idle(1000)
        shot(screen, "as-bob")
        val b = shown<AssessmentBoardFragment>(screen)!!.requireView()
        println("BOB ${b.findViewById<TextView>(R.id.title).text} ${b.findViewById<TextView>(R.id.subtitle).text}")
    }
}
