/*
 * Runs a call between two sides against the local backend under Robolectric. The owner signs in,
 * creates and shares a board, then starts a call through the view model, while a second user
 * connects a bare LiveKit room with a token fetched from the backend. The test watches each side's
 * view of the other through joins, mute and camera changes, a leave and a rejoin. Last, it reads
 * the session's stored conference status until the owner's exit marks it finished. signIn must run
 * before the session manager is used.
 */
package com.zalrorex.liveboard.plans

import android.app.Application
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.data.BoardOptions
import com.zalrorex.liveboard.domain.data.CreateBoardOptions
import com.zalrorex.liveboard.domain.data.LiveKitOptions
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.domain.manager.UiResponse
import com.zalrorex.liveboard.network.rest.RetrofitClient
import com.zalrorex.liveboard.persistence.room.Database
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.services.conference.CallAction
import com.zalrorex.liveboard.services.conference.LiveKitCallViewModel
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import localbackend.LocalBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A call's room: the owner's app starts the call on its shared board through LiveKitCallViewModel and
 * ConferenceManager as the call screen joins them; a participant's device joins the same room with
 * the token the backend gives it. Each sees the other; mute, camera and leaving reach the other side;
 * the owner ends the call for all.
 */
@RunWith(RobolectricTestRunner::class)
class CallRoomTest {
    /**
     * Set in setUp and passed to every app object here that needs a context.
     */
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        LocalBackend.start(app)
        Steps.device()
    }

    /** Signed in as AccountManager leaves it: current account, token, files, database and Retrofit. */
    private fun signIn(email: String): String {
        // The user is created on the backend and given a paid plan there. Then it is made the
        // current account with its bearer token. Only after that are the file manager, database
        // and Retrofit client initialised again.
        val token = Steps.signUpOnBackend(email, "secret123")
        val user = LocalBackend.state.userByEmail(email)!!
        // Writing pro-monthly straight into backend state puts the account on a paid plan without
        // any purchase.
        user.planId = "pro-monthly"
        SettingsPreferencesFactory.settings.currentAccountId = user.id
        AccountPreferencesFactory.accountsPreferences.getAccount(user.id).authToken = "Bearer $token"
        FileManager.resetAccountId(app)
        Database.init(app)
        RetrofitClient.init(app)
        return token
    }

    /**
     * Runs block on the IO dispatcher and polls for up to 20,000 ms instead of blocking at once.
     * runBlocking awaits only after completion, so await returns right away and rethrows any
     * exception the block raised.
     */
    private fun <T> run(block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        assertTrue("timed out", waitFor(20_000) { result.isCompleted })
        return runBlocking { result.await() }
    }

    /**
     * Reads sessions_v3/<sessionId>/conference/status by adding a listener and removing it
     * straight away. The result is whatever snapshot value the listener received in between, or
     * null if none arrived.
     */
    private fun conferenceStatus(sessionId: String): Any? {
        var value: Any? = null
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) = Unit
        }
        FirebaseDatabase.getInstance(LocalBackend.state.databaseUrl).getReference("sessions_v3/$sessionId/conference/status")
            .apply { addValueEventListener(listener); removeEventListener(listener) }
        return value
    }

    /**
     * Null when there is no participant or no microphone publication, which is why callers compare
     * with true or false explicitly.
     */
    private fun micMuted(participant: Participant?) = participant?.getTrackPublication(Track.Source.MICROPHONE)?.muted

    @Test
    fun theOwnerStartsACallAParticipantJoinsAndTheOwnerEndsIt() {
        signIn("ann@example.com")
        val manager = SessionTaskExecutor.getInstance(app).sessionManager
        // The cast fails the test if createSession answers with anything other than
        // UiResponse.Success.
        val board = (run { manager.createSession(CreateBoardOptions(landscape = true)) } as UiResponse.Success).data
        assertTrue(run { manager.shareSession(board.id, BoardOptions()) } is UiResponse.Success)
        // The server id exists once the board is shared; it is the session id used for the status
        // path and for the token request below.
        val sessionId = DrawingManager.getBoard(board.id)!!.serverId!!

        // The owner's call screen: its view model prepared, the call started with the microphone on
        val owner = LiveKitCallViewModel(app, app.getString(R.string.live_kit_url), isOwner = true)
        // screen is a main-thread scope in the call screen's place; the calls launched in it are
        // cancelled at the end.
        val screen = MainScope()
        // prepareViewModel and initCallProvider run before startOrJoinCall.
        owner.prepareViewModel()
        owner.initCallProvider()
        screen.launch { owner.startOrJoinCall(LiveKitOptions(callAction = CallAction.ACTION_CREATE_CALL)) }
        assertTrue(waitFor { owner.room?.state == Room.State.CONNECTED })
        // Once the owner's room is connected, the session's stored conference status reads
        // in_progress.
        assertEquals("in_progress", conferenceStatus(sessionId))
        // The call screen counts the call connected once the room has picked an audio output
        assertTrue(owner.audioHandler.selectedAudioDevice != null)

        // The participant's device joins the room with the token the backend gives it
        val bob = Steps.backend("POST", "auth/sign-up", JSONObject().put("email", "bob@example.com").put("password", "secret123")
            .put("firstName", "Bob").put("lastName", "Ray").put("termsAndPrivacyAccepted", true)).getString("accessToken")
        // The second user's access token is sent, so the backend hands out a room token for that
        // user and this session.
        val credentials = Steps.backend("GET", "livekit/conference/access-token?sessionId=$sessionId", token = bob)
        val bobsRoom = LiveKit.create(app)
        screen.launch { bobsRoom.connect(app.getString(R.string.live_kit_url), credentials.getString("token")) }
        // participants is a flow, and first takes its current list. The check repeats until it
        // lists the owner and then the second user, in that order.
        assertTrue(waitFor { runBlocking { owner.participants!!.first() }.map { it.name } == listOf("Ann Lee", "Bob Ray") })
        // A lambda so each check rereads the remote participants. singleOrNull gives null while
        // the owner is not yet seen, or if more than one participant is present.
        val annSeenByBob = { bobsRoom.remoteParticipants.values.singleOrNull() }
        assertEquals("Ann Lee", annSeenByBob()?.name)
        assertEquals(false, micMuted(annSeenByBob()))

        owner.setMicEnabled(false)
        assertTrue(waitFor { micMuted(annSeenByBob()) == true })
        owner.setMicEnabled(true)
        assertTrue(waitFor { micMuted(annSeenByBob()) == false })
        // Turning the camera on is checked through isCameraEnabled, turning it off through the
        // camera publication's muted flag.
        owner.setCameraEnabled(true)
        assertTrue(waitFor { annSeenByBob()?.isCameraEnabled() == true })
        owner.setCameraEnabled(false)
        assertTrue(waitFor { annSeenByBob()?.getTrackPublication(Track.Source.CAMERA)?.muted == true })

        // Bob leaves and comes back; then the owner ends the call for all
        bobsRoom.disconnect()
        assertTrue(waitFor { owner.room!!.remoteParticipants.isEmpty() })
        screen.launch { bobsRoom.connect(app.getString(R.string.live_kit_url), credentials.getString("token")) }
        assertTrue(waitFor { owner.room!!.remoteParticipants.size == 1 })
        // exit ends the call for both sides: the stored status turns finished, and the second room
        // loses its only remote participant.
        owner.exit()
        assertTrue(waitFor { conferenceStatus(sessionId) == "finished" })
        assertTrue(bobsRoom.remoteParticipants.isEmpty())
        // Cancels the coroutines launched for both rooms' connect and start calls.
        screen.cancel()
    }
}
