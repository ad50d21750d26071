package com.zalrorex.liveboard.persistence

import android.app.Application
import androidx.lifecycle.LiveData
import com.zalrorex.liveboard.domain.converters.toContactEntity
import com.zalrorex.liveboard.domain.converters.toGroupContactEntities
import com.zalrorex.liveboard.domain.converters.toGroupEntity
import com.zalrorex.liveboard.domain.converters.toParticipantEntity
import com.zalrorex.liveboard.domain.converters.toRecordingEntity
import com.zalrorex.liveboard.domain.manager.MessageManager
import com.zalrorex.liveboard.network.data.ContactDto
import com.zalrorex.liveboard.network.data.GroupDto
import com.zalrorex.liveboard.network.data.MessageDto
import com.zalrorex.liveboard.network.data.ParticipantDto
import com.zalrorex.liveboard.network.data.RecordingDto
import com.zalrorex.liveboard.persistence.room.Database
import com.zalrorex.liveboard.persistence.room.entity.InvitedParticipantEntity
import com.zalrorex.liveboard.persistence.room.entity.RecordingEntity
import com.zalrorex.liveboard.persistence.room.entity.RecordingStatus
import com.zalrorex.liveboard.persistence.room.entity.RecordingType
import com.zalrorex.liveboard.persistence.room.entity.UploadState
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GroupChatRecordingStorageTest {

    private lateinit var app: Application
    private lateinit var db: Database

    @Before
    fun openAccountDatabase() {
        app = RuntimeEnvironment.getApplication()
        SettingsPreferencesFactory.application = app
        SettingsPreferencesFactory.settings.currentAccountId = "me"
        Database.deleteDatabase(app, "me")
        Database.init(app)
        db = Database.currentOpenDb!!
    }

    @Test
    fun storesGroupsContactsMessagesParticipantsAndRecordings() = runBlocking {
        // Groups, contacts and their links as a groups/contacts sync writes them.
        val math = GroupDto(id = "g1", name = "Math", ownerId = "me", contacts = listOf("me", "c1", "c2"))
        db.groupDao().bulkInsert(listOf(math.toGroupEntity()))
        db.contactDao().bulkInsert(listOf(
            ContactDto(id = "c1", email = "bo@x.test", name = "Bo").toContactEntity()!!,
            ContactDto(id = "c2", email = "cy@x.test", name = "Cy").toContactEntity()!!,
            ContactDto(id = "c3", email = "di@x.test", name = "Di").toContactEntity()!!
        ))
        db.groupContactDao().bulkInsert(math.toGroupContactEntities(true))
        assertEquals("Math", db.groupDao().getGroup("g1")?.name)
        assertEquals(listOf("c1", "c2"), db.contactDao().searchGroupContacts("g1", "").map { it.serverId }.sorted())
        assertEquals(listOf("c3"), db.contactDao().getContactsNotInGroup("g1", "").map { it.serverId })

        // Chat messages of a board through the manager the chat screen uses, in arrival order.
        val messages = MessageManager(app)
        messages.insertMessage(5, MessageDto(id = "m1", sender = "Bo", text = "hi", createdTime = 1, senderId = "c1"))
        messages.insertMessage(5, MessageDto(id = "m2", sender = "Me", text = "hello", createdTime = 2, senderId = "me"))
        assertEquals(listOf("hi", "hello"), messages.getBoardMessages(5).first().map { it.text })
        assertTrue(MessageManager.hasMessages(5))

        // Participants and invited participants of the board.
        db.participantDao().insert(ParticipantDto(id = "c1", name = "Bo", online = true, drawingEnabled = true).toParticipantEntity(5))
        db.invitedParticipantDao().bulkInsert(listOf(
            InvitedParticipantEntity(0L, 5, "c2", "c2", null), InvitedParticipantEntity(0L, 5, "ed@x.test", null, "ed@x.test")))
        val participant = db.participantDao().getParticipant("c1", 5)!!
        assertTrue(participant.isDrawingEnabled)
        assertEquals(listOf("ed@x.test"), db.invitedParticipantDao().getSessionInvitedEmails(5).awaitValue())
        assertEquals(listOf("Cy"), db.invitedParticipantDao().getSessionInvitedParticipants(5).awaitValue().map { it.name })

        // Recordings: a synced one arrives uploaded; a local one goes through its upload states.
        db.recordingDao().insert(RecordingDto(id = "r1", name = "Lesson", groupId = "g1", sessionId = null, userId = "me",
            fileExtension = "mp4", mimeType = "video/mp4", status = "finished", type = "screen_recorded",
            thumbnailUrl = null, uploadUrl = null).toRecordingEntity())
        val local = db.recordingDao().insert(RecordingEntity(type = RecordingType.SCREEN_RECORDING, name = "Draft", ownerId = "me"))
        db.recordingDao().updateUploadState(local, UploadState.UPLOADING)
        assertEquals(listOf("Draft"), db.recordingDao().getRecordingsByUploadState(UploadState.UPLOADING).map { it.name })
        db.recordingDao().updateUploadState(local, UploadState.UPLOADED)
        assertEquals(listOf("Lesson", "Draft"), db.recordingDao().getRecordingsByUploadState(UploadState.UPLOADED).map { it.name })
        assertEquals(RecordingStatus.FINISHED, db.recordingDao().getGroupRecordings("g1").single().status)
    }

    /** Room computes LiveData queries off the main thread and posts the result to it. */
    private fun <T> LiveData<T>.awaitValue(): T {
        observeForever {}
        repeat(200) { ShadowLooper.idleMainLooper(); value?.let { return it }; Thread.sleep(10) }
        throw AssertionError("no value")
    }
}
