/*
 * Drives the live-session jobs of SessionManager against LocalBackend and its Firebase Realtime
 * Database, then checks both the backend's session records and what lands under
 * sessions_v3/<sessionId>. setUp starts the backend, gives the active network internet capability,
 * fixes the device id and signs in, which builds the SessionManager every test calls. A test may
 * call signIn again to switch accounts; that clears the old executor and replaces manager. The
 * other participant is played through REST calls with their token plus direct database writes.
 * Suspend calls run on Dispatchers.IO while ScreenDriver.waitFor polls, and tearDown clears the
 * executor singleton between tests.
 */
package com.zalrorex.liveboard.session

import android.app.Application
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.UUID
import com.google.firebase.database.ValueEventListener
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.ActionFactory
import com.zalrorex.liveboard.actions.DrawingActionLine
import com.zalrorex.liveboard.actions.DrawingActionPointDot
import com.zalrorex.liveboard.actions.DrawingActionUrlImage
import java.net.HttpURLConnection
import java.net.URL
import com.zalrorex.liveboard.domain.data.BoardOptions
import com.zalrorex.liveboard.domain.data.CreateBoardOptions
import com.zalrorex.liveboard.domain.data.ParticipantsData
import com.zalrorex.liveboard.domain.SyncTaskExecutor
import com.zalrorex.liveboard.domain.manager.ActionManager
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.domain.manager.MessageManager
import com.zalrorex.liveboard.domain.manager.PageManager
import com.zalrorex.liveboard.domain.data.Participant
import com.zalrorex.liveboard.domain.manager.DrawingManager
import com.zalrorex.liveboard.domain.manager.SessionManager
import com.zalrorex.liveboard.domain.manager.UiResponse
import com.zalrorex.liveboard.network.rest.RetrofitClient
import com.zalrorex.liveboard.persistence.room.Database
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.BasicLogUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import localbackend.LocalBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The live session jobs through SessionTaskExecutor's SessionManager, as the board screen calls it,
 * against the backend replacement and the Firebase stand-ins. The other participant is played by
 * writing into the session's database what their device's app writes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionJobsTest {
    private lateinit var app: Application
    /**
     * Belongs to the executor of the account signed in last; each signIn replaces it, so a test
     * must use it only after its final signIn.
     */
    private lateinit var manager: SessionManager
    /**
     * Server id of the account setUp signs in; a later signIn inside a test returns the new id but
     * leaves this unchanged.
     */
    private lateinit var me: String

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        BasicLogUtils.init(false)
        // Both preference factories get the application before signIn stores the current account
        // and its token through them.
        AccountPreferencesFactory.application = app
        SettingsPreferencesFactory.application = app
        // Started before signIn, which signs up through the backend's REST API.
        LocalBackend.start(app)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Builds capabilities with NET_CAPABILITY_INTERNET and attaches them to the active network
        // through Robolectric's shadows, so the app sees a connected network.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // Fixes this device's ANDROID_ID; the other participant's node written by otherJoins
        // carries a different deviceId.
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "this-device")
        me = signIn("owner@example.test")
    }

    /**
     * Looks up the backend's record by server id; the !! throws when no such session exists, which
     * fails the test at that point.
     */
    private fun session(id: String) = LocalBackend.state.sessions[id]!!

    /** Another person's account on the backend; returns (id, token). */
    private fun otherAccount(email: String): Pair<String, String> {
        // Signs up through REST only, so the account exists on the backend but never becomes
        // current here; the token returned is the bare accessToken, without the Bearer prefix that
        // signIn stores.
        val login = Steps.backend("POST", "auth/sign-up", JSONObject().put("email", email).put("password", "secret1")
            .put("firstName", "Bob").put("lastName", "Ray").put("role", "student").put("termsAndPrivacyAccepted", true))
        return login.getJSONObject("user").getString("id") to login.getString("accessToken")
    }

    /** What the other participant's app writes when it joins: its participant node, online. */
    private fun otherJoins(sessionId: String, userId: String, status: Int = 0) =
        rtdb(sessionId, "participants/$userId").setValue(mapOf("name" to "Bob Ray", "deviceId" to "other-device",
            "online" to (status == 0), "status" to status, "drawingEnabled" to false, "statusChangeDate" to ServerValue.TIMESTAMP))

    /** A line as the board's line tool leaves it. */
    private fun line(boardId: Long, page: Int) = (ActionFactory.newAction(DrawingActionLine::class.java) as DrawingActionLine).apply {
        // A random id per call keeps two lines from sharing an id in the session's actions; only
        // the end point is set, so the start keeps whatever ActionFactory gives a new line.
        id = UUID.randomUUID().toString(); drawingId = boardId; pageNumber = page; endX = 10f; endY = 20f
    }

    /** This device's board, uploaded and shared as a live session with the given options. */
    private fun sharedBoard(options: BoardOptions = BoardOptions()): DrawingEntity {
        val board = newBoard()
        // createSession has already uploaded the board before it is shared, and the assertion
        // makes a failed share stop the test here.
        assertTrue(run { manager.shareSession(board.id, options) } is UiResponse.Success)
        // Returns the stored entity rather than the one newBoard returned; callers read serverId
        // from it, as the first test does through DrawingManager.getBoard.
        return DrawingManager.getBoard(board.id)!!
    }

    /** A session another account made and shared on the web app, with one page, one line and one message. */
    private fun othersSession(): Pair<String, String> {
        val (ownerId, token) = otherAccount("host@example.test")
        // The session is 1920 by 1080 and is created by the other account, so a joiner's page
        // width can later be checked against 1920.
        val id = Steps.backend("POST", "session", JSONObject().put("width", 1920).put("height", 1080).put("dpi", 4), token).getString("id")
        Steps.backend("POST", "session/$id/share", JSONObject().put("chat", true).put("drawingEnabledOnJoin", true)
            .put("allowParticipantsPageNavigation", true), token)
        // Writes what the creating app leaves in the database: the initialized flag, one page at
        // order 0 with its data, and one line at actions/0, whose "@" key names the action's type.
        rtdb(id).updateChildren(mapOf("initialized" to true, "pages/orders" to listOf(0),
            "pages/data/0" to mapOf("width" to 1920, "height" to 1080, "backgroundColor" to -1, "deleted" to false),
            "actions/0" to mapOf("@" to "line", "id" to "their-line", "pageNumber" to 0, "creatorId" to ownerId,
                "startX" to 1, "startY" to 2, "endX" to 3, "endY" to 4, "createdTime" to ServerValue.TIMESTAMP)))
        // push() stores the message under a generated key, so messages is a keyed map while
        // actions is a list indexed by order.
        rtdb(id, "messages").push().setValue(mapOf("text" to "welcome", "sender" to "Host", "senderId" to ownerId,
            "createdTime" to ServerValue.TIMESTAMP))
        // The owner's token goes back with the id, so a test can finish the session as its owner.
        return id to token
    }

    @After
    fun tearDown() {
        // Clears the singleton so the next test's signIn builds a fresh SessionManager instead of
        // reusing this one with its session and listeners.
        SessionTaskExecutor.getInstance(app).clearInstance()
    }

    /** Signed in as AccountManager leaves it: current account, its token, files, database, Retrofit with the token. */
    private fun signIn(email: String): String {
        // A tutor account, signed up through REST and then made current on this device by the
        // steps below.
        val login = Steps.backend("POST", "auth/sign-up", JSONObject().put("email", email).put("password", "secret1")
            .put("firstName", "Ann").put("lastName", "Lee").put("role", "tutor").put("termsAndPrivacyAccepted", true))
        val id = login.getJSONObject("user").getString("id")
        // Set first, so FileManager, Database and RetrofitClient are initialised after the switch
        // to this account.
        SettingsPreferencesFactory.settings.currentAccountId = id
        // Stored with the Bearer prefix, the form of an Authorization header value.
        AccountPreferencesFactory.accountsPreferences.getAccount(id).authToken = "Bearer " + login.getString("accessToken")
        FileManager.resetAccountId(app)
        Database.init(app)
        RetrofitClient.init(app)
        // The session engine of this account, as the app builds it after a sign-in.
        if (::manager.isInitialized) SessionTaskExecutor.getInstance(app).clearInstance()
        manager = SessionTaskExecutor.getInstance(app).sessionManager
        return id
    }

    /** Runs a suspend call of the app off the main thread while the main looper (listeners) runs. */
    private fun <T> run(block: suspend () -> T): T {
        // The block runs on an IO thread so the main looper stays free for ScreenDriver.waitFor to
        // turn and deliver listener callbacks the block may be waiting on.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        // Waits up to 20 000 ms; completion is checked, not success, so an exception thrown inside
        // the block is rethrown by await below.
        assertTrue("timed out", ScreenDriver.waitFor(20_000) { result.isCompleted })
        // The Deferred is already complete here, so await returns at once with the value or
        // rethrows the block's exception.
        return runBlocking { result.await() }
    }

    /**
     * Every path sits under sessions_v3/<sessionId>; the default path points at the session node
     * itself.
     */
    private fun rtdb(sessionId: String, path: String = "") =
        FirebaseDatabase.getInstance(LocalBackend.state.databaseUrl).getReference("sessions_v3/$sessionId/$path")

    /** What is stored at the path now (the stand-in answers a listener at once). */
    private fun value(sessionId: String, path: String): Any? {
        var value: Any? = null
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            // A cancelled read is ignored, so value then returns null, the same as for an empty
            // path.
            override fun onCancelled(error: DatabaseError) = Unit
        }
        // The listener is removed right after it is added, so the result is only seen if
        // onDataChange runs inside addValueEventListener; otherwise null comes back.
        rtdb(sessionId, path).apply { addValueEventListener(listener); removeEventListener(listener) }
        return value
    }

    /**
     * Casts without a check, so a Failure response throws ClassCastException and fails the test;
     * every board made here is landscape.
     */
    private fun newBoard(): DrawingEntity =
        (run { manager.createSession(CreateBoardOptions(landscape = true)) } as UiResponse.Success).data

    @Test
    fun aBoardMadeHereIsUploadedAndStaysInSync() {
        val board = newBoard()
        // serverId is read from the stored board, which holds the id of the session created on the
        // backend.
        val serverId = DrawingManager.getBoard(board.id)!!.serverId!!
        // The backend records the signed-in account as the owner of the uploaded session.
        assertEquals(me, session(serverId).ownerId)
        assertEquals(true, value(serverId, "initialized"))
        // A new board starts with one page, so pages/orders holds a single entry.
        assertEquals(1, (value(serverId, "pages/orders") as List<*>).size)
        // What is drawn afterwards follows into the session's actions.
        val line = line(board.id, 0)
        run { manager.saveAction(line) }
        // Actions is a list indexed by order; the safe casts keep waitFor polling while the node
        // is still missing or holds other entries.
        assertTrue(ScreenDriver.waitFor { (value(serverId, "actions") as? List<*>)?.any { (it as? Map<*, *>)?.get("id") == line.id } == true })
    }

    @Test
    fun shareABoardAsALiveSessionAndMakeItsPublicLink() {
        // Chat and drawing on join are off and page navigation is on, so a mix-up between options
        // shows in the check below.
        val board = sharedBoard(BoardOptions(chatEnabled = false, drawingEnabledOnJoin = false, allowParticipantsPageNavigation = true))
        val sessionId = board.serverId!!
        assertTrue(session(sessionId).shared)
        // Only the three options set here are compared; a mutedOnJoin key, if written, is dropped
        // first.
        assertEquals(mapOf("chat" to false, "drawingEnabledOnJoin" to false, "allowParticipantsPageNavigation" to true),
            (value(sessionId, "options") as Map<*, *>).filterKeys { it != "mutedOnJoin" })
        // Sharing also writes the owner's own participant node, marked online.
        assertEquals(true, (value(sessionId, "participants/$me") as Map<*, *>)["online"])
        assertTrue(manager.isLiveSessionConnected() && manager.isOwner())
        // The link only has to end with the backend's public link code; the rest of the URL is not
        // checked.
        val link = (run { manager.createPublicLink() } as UiResponse.Success).data
        assertTrue(link.endsWith(session(sessionId).publicLinkCode!!))
    }

    @Test
    fun joinBySessionCodeAndById() {
        val (sessionId, _) = othersSession()
        // Switches to a guest account; manager now belongs to the guest's new executor.
        val guest = signIn("guest@example.test")
        assertTrue(run { manager.openSessionByCode(session(sessionId).code) } is UiResponse.Success)
        // The local board id the join created, kept to compare with the reopen below.
        val boardId = manager.boardId
        assertEquals(sessionId, DrawingManager.getBoard(boardId)!!.serverId)
        // The page's width comes from the page data othersSession wrote, 1920.
        assertEquals(1920, PageManager(app).getBoardPage(boardId, 0)!!.width)
        // The only action on page 0 is the line othersSession stored at actions/0.
        assertEquals(listOf("their-line"), ActionManager.getPageActions(boardId, 0).map { it.id })
        // The key of the last message kept locally is looked up in the database; its text must be
        // the one message othersSession pushed.
        assertEquals("welcome", MessageManager.getDrawingLastMessageKey(boardId)?.let { value(sessionId, "messages/$it/text") })
        assertEquals(true, (value(sessionId, "participants/$guest") as Map<*, *>)["online"])
        // The same session again by its id, as a push or a link opens it.
        manager.disconnectBoard()
        assertTrue(run { manager.openSessionBySessionId(sessionId) } is UiResponse.Success)
        assertEquals(boardId, manager.boardId)
    }

    @Test
    fun drawTogether() {
        val board = sharedBoard()
        val sessionId = board.serverId!!
        val (otherId, otherToken) = otherAccount("bob@example.test")
        // The other account joins on the backend first, then writes its participant node as its
        // app would.
        Steps.backend("POST", "session/$sessionId/join", token = otherToken)
        otherJoins(sessionId, otherId)
        val mine = line(board.id, 0)
        run { manager.saveAction(mine) }
        // Waits for our own line to reach actions before counting the list below.
        assertTrue(ScreenDriver.waitFor { (value(sessionId, "actions") as List<*>).any { (it as? Map<*, *>)?.get("id") == mine.id } })
        // The other participant's line, written at the next free order, reaches this board's data.
        val next = (value(sessionId, "actions") as List<*>).size
        rtdb(sessionId, "actions/$next").setValue(mapOf("@" to "line", "id" to "bobs-line", "pageNumber" to 0,
            "creatorId" to otherId, "endX" to 5, "endY" to 5, "createdTime" to ServerValue.TIMESTAMP))
        assertTrue(ScreenDriver.waitFor { ActionManager.getPageActions(board.id, 0).any { it.id == "bobs-line" } })
        // Their picture: uploaded to the session's storage, its action written; this board fetches the file.
        val url = Steps.backend("GET", "session/$sessionId/upload/image/credentials?filename=example.png", token = otherToken).getString("url")
        (URL(url).openConnection() as HttpURLConnection).apply {
            // Uploads a three-byte body labelled image/png; the test expects a 200 response.
            requestMethod = "PUT"; doOutput = true; setRequestProperty("Content-Type", "image/png")
            outputStream.use { it.write(byteArrayOf(1, 2, 3)) }
            assertEquals(200, responseCode)
        }
        // imageUrl drops the query string, so the action holds the plain file URL without the
        // upload parameters.
        rtdb(sessionId, "actions/${next + 1}").setValue(mapOf("@" to "imageMeta", "id" to "bobs-image", "pageNumber" to 0,
            "creatorId" to otherId, "imageUrl" to url.substringBefore("?"), "width" to 2, "height" to 2, "createdTime" to ServerValue.TIMESTAMP))
        // imageFileName is checked as well as the id, so the wait ends only once this board has a
        // file name for the other participant's picture.
        assertTrue(ScreenDriver.waitFor { ActionManager.getPageActions(board.id, 0).any { it.id == "bobs-image" && (it as DrawingActionUrlImage).imageFileName != null } })
        // A pointer dot travels as a temporary action and vanishes when this device disconnects.
        val dot = (ActionFactory.newAction(DrawingActionPointDot::class.java) as DrawingActionPointDot).apply {
            id = "dot"; drawingId = board.id; pageNumber = 0; x = 3f; y = 4f
        }
        run { manager.addTemporaryAction(dot) }
        // The dot's x was set to 3f and must be stored as 3 exactly, with no tolerance.
        assertEquals(3.0, ((value(sessionId, "temporaryActions/dot") as Map<*, *>)["x"] as Number).toDouble(), 0.0)
        // Takes the whole database instance offline; the manager is not called, so the removal
        // below comes from the database itself.
        FirebaseDatabase.getInstance(LocalBackend.state.databaseUrl).goOffline()
        assertEquals(null, value(sessionId, "temporaryActions/dot"))
    }

    @Test
    fun chat() {
        val board = sharedBoard()
        val sessionId = board.serverId!!
        val received = mutableListOf<String>()
        // Records each message text the manager hands to the notification consumer.
        manager.messageNotificationConsumer = object : SessionManager.MessageNotificationConsumer {
            override fun showNotification(message: com.zalrorex.liveboard.domain.data.Message) { received += message.text }
        }
        run { manager.sendMessage("hello") }
        // One message under one generated key, holding the text just sent.
        assertEquals(listOf("hello"), (value(sessionId, "messages") as Map<*, *>).values.map { (it as Map<*, *>)["text"] })
        // Pushed with a sender id other than this account's, as another participant's app writes
        // it; it must reach the consumer.
        rtdb(sessionId, "messages").push().setValue(mapOf("text" to "hi back", "sender" to "Bob", "senderId" to "bob",
            "createdTime" to ServerValue.TIMESTAMP))
        assertTrue(ScreenDriver.waitFor { "hi back" in received })
        // The owner turns chat off: the backend and the session's options say so, and sending stops.
        assertEquals(false, (run { manager.setChatState(false) } as UiResponse.Success).data)
        assertEquals(false, session(sessionId).chat)
        assertEquals(false, (value(sessionId, "options") as Map<*, *>)["chat"])
        run { manager.sendMessage("unheard") }
        // Still two messages, the sent one and the reply; the message sent with chat off was never
        // written.
        assertEquals(2, (value(sessionId, "messages") as Map<*, *>).size)
    }

    @Test
    fun ownerManagesParticipants() {
        val board = sharedBoard()
        val sessionId = board.serverId!!
        val (otherId, _) = otherAccount("bob@example.test")
        // Keeps every list the manager delivers; the status checks below read only the latest.
        val seen = mutableListOf<List<Participant>>()
        manager.participantsConsumer = object : SessionManager.ParticipantsConsumer {
            override fun onParticipantsChanged(participants: List<Participant>) { seen += participants }
        }
        otherJoins(sessionId, otherId)
        run { manager.enableParticipantDrawing(otherId, true) }
        // Enabling drawing writes the flag into the other participant's node.
        assertEquals(true, (value(sessionId, "participants/$otherId") as Map<*, *>)["drawingEnabled"])
        assertTrue(run { manager.setPageNavigationEnable(false) } is UiResponse.Success)
        // The page navigation switch reaches the backend's session record.
        assertEquals(false, session(sessionId).allowParticipantsPageNavigation)
        // Online, away, offline as the other app writes them.
        for (status in listOf(1, 2)) {
            rtdb(sessionId, "participants/$otherId/status").setValue(status)
            // The integer written must match the status enum's ordinal: writing 2 is seen once the
            // participant's status ordinal is 2.
            assertTrue(ScreenDriver.waitFor { seen.lastOrNull()?.find { it.id == otherId }?.status?.ordinal == status })
        }
        // Invite by email and take the invitation back, through SyncTaskExecutor.
        val sync = SyncTaskExecutor.getInstance(app)
        // The invitation goes through SyncTaskExecutor, so both this check and the removal's poll
        // the backend record.
        sync.inviteToSession(board.id, ParticipantsData(emails = listOf("carl@example.test")))
        assertTrue(ScreenDriver.waitFor { "carl@example.test" in session(sessionId).invitedEmails })
        sync.removeFromSession(board.id, ParticipantsData(emails = listOf("carl@example.test")))
        // The invitation was the only one, so removing it leaves the list empty.
        assertTrue(ScreenDriver.waitFor { session(sessionId).invitedEmails.isEmpty() })
    }

    @Test
    fun theOwnerStopsTheSessionAndTheOtherSideHearsIt() {
        // The owner's token is kept so the owner can finish the session through REST.
        val (sessionId, token) = othersSession()
        signIn("guest@example.test")
        assertTrue(run { manager.openSessionByCode(session(sessionId).code) } is UiResponse.Success)
        val stopped = mutableListOf<Long>()
        // A LifecycleOwner already RESUMED, so an observer tied to it is active from the start.
        val owner = object : androidx.lifecycle.LifecycleOwner {
            override val lifecycle = androidx.lifecycle.LifecycleRegistry(this).apply { currentState = androidx.lifecycle.Lifecycle.State.RESUMED }
        }
        SessionTaskExecutor.getInstance(app).addObserver(owner) {
            // Only stop events caused by the owner stopping the session are recorded, with the
            // board they concern.
            if (it.task == SessionTaskExecutor.TASK_SESSION_STOPPED && it.data == SessionManager.CAUSE_SESSION_STOPPED) stopped += it.boardId
        }
        Steps.backend("POST", "session/$sessionId/finish", token = token)
        // Exactly one stop event must arrive, for this device's board.
        assertTrue(ScreenDriver.waitFor { stopped == listOf(manager.boardId) })
        // The local board is disconnected and marked finished as well.
        assertTrue(!manager.isLiveSessionConnected() && DrawingManager.getBoard(manager.boardId)!!.isFinished)
    }

    @Test
    fun aWrongCodeSaysSoAndAParticipantsStopOnlyLeaves() {
        val (sessionId, _) = othersSession()
        signIn("guest@example.test")
        // A code that matches no session fails with the invalid-code message.
        assertEquals(R.string.error_invalid_session_code,
            (run { manager.openSessionByCode("NOPE9") } as UiResponse.Failure).errorStringRes)
        assertTrue(run { manager.openSessionByCode(session(sessionId).code) } is UiResponse.Success)
        // A participant's stop returns Success with no data.
        assertEquals(null, (run { manager.stopSession() } as UiResponse.Success).data)
        // Stopping as a participant only leaves: this device disconnects but the backend session
        // stays open.
        assertTrue(!manager.isLiveSessionConnected() && !session(sessionId).finished)
    }
}
