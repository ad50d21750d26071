/*
 * Runs a LiveKit call on a shared board that is being recorded. The owner's screen starts the call
 * after the stop-recording dialog and the preview dialog. A second user is signed up on the
 * backend, written into the session's participants in the Firebase database, and connected with
 * its own LiveKit room in a separate coroutine scope. Each side's view is checked: the owner's
 * tile list through tiles, and the second user's view of the owner through the room's remote
 * participant and its microphone publication. The backend's conference record is followed from
 * in_progress to finished.
 */
package com.zalrorex.liveboard.calls

import android.Manifest
import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.ServerValue
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver.idle
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.board.BoardSteps
import com.zalrorex.liveboard.calls.CallsSteps.tap
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.data.BoardOptions
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.pages.dialogs.StartCallPreviewDialog
import com.zalrorex.liveboard.pages.dialogs.StopRecordingForCallDialog
import com.zalrorex.liveboard.pages.fragments.LiveKitFragment
import com.zalrorex.liveboard.plans.PlansSteps.shown
import com.zalrorex.liveboard.services.ScreenRecorder
import com.zalrorex.liveboard.services.conference.CallState
import io.livekit.android.LiveKit
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import localbackend.LocalBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The owner starts a call on the shared board (stopping the board's recording first);
 * a participant's app joins it and each sees the other; mute and unmute are seen; the owner ends it for all.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CallJobTest {
    /**
     * Starts the local backend, then signs in on a paid plan before each test.
     */
    @Before
    fun signIn() {
        LocalBackend.start(Steps.app)
        BoardSteps.signedIn("ann@example.com", plan = "pro-monthly")
    }

    /** The names on the call's tiles and whether each shows its microphone off. */
    private fun tiles(screen: Activity): Map<String, Boolean> {
        // Returns an empty map while the call's tile list is not on screen. Only laid-out children
        // are read, and a tile counts as muted when its microphone image was created from the
        // mic-off drawable, as recorded by Robolectric's shadow.
        val list = screen.findViewById<RecyclerView>(R.id.videoView) ?: return emptyMap()
        return (0 until list.childCount).map { list.getChildAt(it) }.associate {
            it.findViewById<TextView>(R.id.fullName).text.toString() to
                (shadowOf(it.findViewById<ImageView>(R.id.microphone).drawable).createdFromResId == R.drawable.ic_mic_off)
        }
    }

    /**
     * Null when the participant is unknown or has no microphone publication, so the waits
     * comparing it with true or false keep polling.
     */
    private fun micMuted(participant: Participant?) = participant?.getTrackPublication(Track.Source.MICROPHONE)?.muted

    @Test
    fun theOwnerStartsACallAParticipantJoinsAndTheOwnerEndsItForAll() {
        val board = CallsSteps.newBoard()
        // Granted before the board opens, so the call's microphone and camera permissions are
        // already held.
        shadowOf(Steps.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val screen = BoardSteps.openAsDashboard(board.id)
        // Shared with the call the board's share flow makes; the board is being recorded
        BoardSteps.taskResult<Any?>(SessionTaskExecutor.TASK_SHARE_SESSION) { shareSession(board.id, BoardOptions()) }
        val sessionId = DrawingManager.getBoard(board.id)!!.serverId!!
        // Recording is started so that starting the call has to pass through the stop-recording
        // dialog.
        CallsSteps.startRecording(screen)

        // The start-call button shows on the shared board; the recording is stopped for the call
        assertTrue(waitFor { screen.findViewById<View>(R.id.start_call_button).isShown })
        tap(screen, R.id.start_call_button)
        shown<StopRecordingForCallDialog>(screen)!!.requireView().findViewById<View>(R.id.stop_recording_button).performClick()
        idle()
        // The recorder must be back in its initial state before the preview dialog's start is
        // clicked.
        assertTrue(waitFor { BoardSteps.recorder.state == ScreenRecorder.STATE_INITIAL })
        shown<StartCallPreviewDialog>(screen)!!.requireView().findViewById<View>(R.id.start).performClick()
        assertTrue(waitFor { shown<LiveKitFragment>(screen)?.viewModel?.state == CallState.CONNECTED })
        assertEquals("in_progress", LocalBackend.state.conferences[sessionId]?.status)
        // The owner is alone on the call, with the microphone on.
        assertEquals(mapOf("Ann Lee" to false), tiles(screen))

        // Bob's app joins the session, then the call with the token the backend gives it
        val bob = Steps.backend("POST", "auth/sign-up", JSONObject().put("email", "bob@example.com").put("password", "secret123")
            .put("firstName", "Bob").put("lastName", "Ray").put("termsAndPrivacyAccepted", true))
        val bobsToken = bob.getString("accessToken")
        Steps.backend("POST", "session/$sessionId/join", token = bobsToken)
        // Writes the second user's presence under the session's participants in the backend's
        // database, with the server timestamp as the change date.
        com.google.firebase.database.FirebaseDatabase.getInstance(LocalBackend.state.databaseUrl)
            .getReference("sessions_v3/$sessionId/participants/${bob.getJSONObject("user").getString("id")}")
            .setValue(mapOf("name" to "Bob Ray", "deviceId" to "bobs-device", "online" to true, "status" to 1,
                "drawingEnabled" to true, "statusChangeDate" to ServerValue.TIMESTAMP))
        // A main-thread scope of its own for the second user's room, cancelled at the end of the
        // test.
        val bobsApp = MainScope()
        val bobsRoom = LiveKit.create(Steps.app)
        // The conference token for this session, fetched with the second user's access token and
        // then used to connect the room.
        val credentials = Steps.backend("GET", "livekit/conference/access-token?sessionId=$sessionId", token = bobsToken)
        bobsApp.launch {
            bobsRoom.connect(Steps.app.getString(R.string.live_kit_url), credentials.getString("token"))
            bobsRoom.localParticipant.setMicrophoneEnabled(true)
        }
        assertTrue(waitFor { tiles(screen) == mapOf("Ann Lee" to false, "Bob Ray" to false) })
        val annSeenByBob = { bobsRoom.remoteParticipants.values.singleOrNull() }
        assertEquals("Ann Lee", annSeenByBob()?.name)

        // Ann mutes and unmutes herself; Bob mutes himself
        val controls = screen.findViewById<View>(R.id.grid_view_controllers)
        controls.findViewById<View>(R.id.mic_toggle).performClick()
        assertTrue(waitFor { micMuted(annSeenByBob()) == true })
        idle(600)
        controls.findViewById<View>(R.id.mic_toggle).performClick()
        assertTrue(waitFor { micMuted(annSeenByBob()) == false })
        // The second user's own mute must show on the owner's tile as the mic-off icon.
        bobsApp.launch { bobsRoom.localParticipant.setMicrophoneEnabled(false) }
        assertTrue(waitFor { tiles(screen)["Bob Ray"] == true })

        // Ann ends the call for all: Bob is left alone in a finished call, Ann's board offers a new one
        controls.findViewById<View>(R.id.end_call).performClick()
        // Ending for all finishes the backend conference, removes the call fragment and leaves the
        // second room with no remote participants.
        assertTrue(waitFor { LocalBackend.state.conferences[sessionId]?.status == "finished" })
        assertTrue(waitFor { shown<LiveKitFragment>(screen) == null && bobsRoom.remoteParticipants.isEmpty() })
        assertTrue(waitFor { screen.findViewById<View>(R.id.start_call_button).isShown })
        // Cancels the scope that ran the second room's connect and microphone calls.
        bobsApp.cancel()
    }
}
