/*
 * Exercises FirebaseClient against a realtime database whose URL is unique to each test instance,
 * so no test sees another's data. A test writes through the client and reads back with its suspend
 * getters under runBlocking; these answer with a Success wrapper. Other tests register a Collected
 * listener and play the second device by writing straight under sessions_v3/s1 with
 * FirebaseDatabase. Listener callbacks run only when the main looper is idled, so tests idle after
 * attaching a listener and after each write they expect to hear about.
 */
package com.zalrorex.liveboard.session

import android.app.Application
import android.os.Looper
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.FirebaseDatabase
import com.zalrorex.liveboard.network.data.MessageDto
import com.zalrorex.liveboard.network.data.PageDto
import com.zalrorex.liveboard.network.data.PagesDataDto
import com.zalrorex.liveboard.network.data.ParticipantDto
import com.zalrorex.liveboard.network.data.actions.ActionDto
import com.zalrorex.liveboard.network.data.actions.ActivePageActionDto
import com.zalrorex.liveboard.network.data.actions.DrawingActionPointDotDto
import com.zalrorex.liveboard.network.data.actions.Temporary
import com.zalrorex.liveboard.network.firebase.FirebaseClient
import com.zalrorex.liveboard.network.firebase.sendAction
import com.zalrorex.liveboard.util.BasicLogUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.UUID

/**
 * The realtime rules the live session rests on, through FirebaseClient on the database stand-in.
 * Another device is played by writing into the same database.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FirebaseClientTest {
    /**
     * JUnit builds a new instance for every test, so each test gets a fresh random database URL.
     */
    private val url = "http://127.0.0.1/rtdb-" + UUID.randomUUID()
    private val sessionId = "s1"
    private lateinit var client: FirebaseClient

    @Before
    fun setUp() {
        BasicLogUtils.init(false)
        client = FirebaseClient(url)
    }

    /**
     * Uses the same path layout the client reads under sessions_v3, so what is written here is
     * what the client reads back and hears.
     */
    private fun otherDevice(path: String) =
        FirebaseDatabase.getInstance(url).getReference("sessions_v3/$sessionId/$path")

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Records every event's kind in order, but keeps the payload only for additions.
     */
    private class Collected<T> : FirebaseClient.ChildListener<T>() {
        val events = mutableListOf<String>()
        val added = mutableListOf<T>()
        override fun onChildAdded(data: T) { events += "added"; added += data }
        override fun onChildChanged(data: T) { events += "changed" }
        override fun onChildRemoved(data: T) { events += "removed" }
    }

    @Test
    fun anActionTakesTheFirstFreeOrderWithTheServerTime() {
        // Order 3 is already taken by another device's action before this one is sent.
        otherDevice("actions/3").setValue(mapOf("@" to "activePage", "id" to "theirs", "pageNumber" to 0))
        val committed = mutableListOf<ActionDto>()
        val before = System.currentTimeMillis()
        // The action asks for order 3; the test expects the client to commit it at 4, the next
        // free order, with a createdTime no earlier than just before the send.
        client.sendAction(sessionId, ActivePageActionDto().apply { id = "mine"; order = 3; pageNumber = 1 },
            object : FirebaseClient.ActionTransactionCallback {
                override fun onCommitted(action: ActionDto) { committed += action }
                override fun onError(actionId: String, exception: DatabaseException) = throw exception
            })

        // No idle() comes before this check, so onCommitted must already have run by the time
        // sendAction returns.
        val action = committed.single()
        assertEquals("mine", action.id)
        assertEquals(4, action.order)
        assertTrue(action.createdTime!! >= before)
        // Reading from order key 3 returns both actions: theirs at 3, ahead of mine at 4.
        val stored = runBlocking { client.getSessionActions(sessionId, "3") }
        assertEquals(listOf("theirs", "mine"), (stored as com.zalrorex.liveboard.network.rest.Success).data.map { it.id })
    }

    @Test
    fun temporaryActionsReachTheOtherSideAndVanishWhenTheWriterDisconnects() {
        val listener = Collected<Temporary>()
        client.addTemporaryActionListener(sessionId, listener)
        idle()
        runBlocking { client.addTemporaryAction(sessionId, DrawingActionPointDotDto().apply { id = "dot"; x = 2f; pageNumber = 0 }) }
        idle()
        assertEquals(2f, (listener.added.single() as DrawingActionPointDotDto).x)

        // Dropping the connection must remove the dot written by addTemporaryAction, and the
        // listener hears that as a removal after the earlier addition.
        FirebaseDatabase.getInstance(url).goOffline()
        idle()
        assertEquals(listOf("added", "removed"), listener.events)
    }

    @Test
    fun messagesArriveWithTheirKeysFromTheLastKnownOne() {
        runBlocking { client.addMessage(sessionId, MessageDto(text = "first", senderId = "u1")) }
        // An empty start key lists every message; the only one is the first, and its generated key
        // is kept.
        val firstKey = (runBlocking { client.getSessionMessages(sessionId, "") } as com.zalrorex.liveboard.network.rest.Success).data.single().id!!
        val listener = Collected<MessageDto>()
        // Starting one character past firstKey leaves the first message out, so only the later
        // push arrives.
        client.addMessageListener(sessionId, firstKey + "_", listener)
        idle()
        // The database fills createdTime from its server timestamp, hence the positive check
        // below.
        otherDevice("messages").push().setValue(mapOf("text" to "second", "sender" to "B", "createdTime" to com.google.firebase.database.ServerValue.TIMESTAMP))
        idle()
        val message = listener.added.single()
        assertEquals("second", message.text)
        assertTrue(message.id!! > firstKey)
        assertTrue(message.createdTime!! > 0)
    }

    @Test
    fun pagesComeWithTheirNumbersAndADeletedPageChanges() {
        runBlocking { client.setSessionPages(sessionId, PagesDataDto(listOf(1, 2), mapOf("1" to PageDto(width = 10), "2" to PageDto(width = 20)))) }
        val listener = Collected<PageDto>()
        client.addPagesDataListener(sessionId, listener)
        idle()
        assertEquals(listOf(1, 2), listener.added.map { it.number })
        // Deleting a page is heard as a change, not a removal: the orders keep both numbers, and
        // page 2 is only flagged as deleted.
        runBlocking { client.deletePage(sessionId, 2) }
        idle()
        assertEquals(listOf("added", "added", "changed"), listener.events)
        val pages = (runBlocking { client.getSessionPages(sessionId) } as com.zalrorex.liveboard.network.rest.Success).data
        assertEquals(listOf(1, 2), pages.orders)
        assertEquals(true, pages.data!!["2"]!!.deleted)
    }

    @Test
    fun aParticipantGoesOfflineWhenItsClientDisconnects() {
        runBlocking {
            client.setSessionParticipant(sessionId, ParticipantDto(id = "u1", name = "A", status = 0, online = true))
            // Status 2 is set up ahead of time and applied when the connection drops; after
            // goOffline, the read shows it together with a statusChangeDate.
            client.setParticipantOfflineStatus(sessionId, "u1", 2)
        }
        FirebaseDatabase.getInstance(url).goOffline()
        val participant = (runBlocking { client.getSessionParticipant(sessionId, "u1") } as com.zalrorex.liveboard.network.rest.Success).data!!
        assertEquals(2, participant.status)
        assertTrue(participant.statusChangeDate as Long > 0)
        // An absent participant reads as Success with null data, not as an error.
        assertNull((runBlocking { client.getSessionParticipant(sessionId, "nobody") } as com.zalrorex.liveboard.network.rest.Success).data)
    }
}
