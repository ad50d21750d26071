/*
 * Checks that the group, message, participant and recording managers store their data in the
 * signed-in account's database. Setup starts the local backend and signs up Bo and Ann. It records
 * Ann's id as the current account, writes her Bearer token and a one-group limit into her
 * preferences, re-creates the REST client and opens the database. The single test then goes in
 * order through group creation and sync, the one-group limit, chat order, participant updates and
 * invitations, and a recording's local, uploading, uploaded and synced states. LiveData results
 * are awaited by running the main looper.
 */
package com.zalrorex.liveboard.persistence

import android.app.Application
import androidx.lifecycle.LiveData
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.domain.manager.GroupContactManager
import com.zalrorex.liveboard.domain.manager.MessageManager
import com.zalrorex.liveboard.domain.manager.ParticipantManager
import com.zalrorex.liveboard.domain.manager.RecordingManager
import com.zalrorex.liveboard.domain.manager.UiResponse
import com.zalrorex.liveboard.network.data.InvitationsDto
import com.zalrorex.liveboard.network.data.MessageDto
import com.zalrorex.liveboard.network.data.ParticipantDto
import com.zalrorex.liveboard.network.data.SignUpDto
import com.zalrorex.liveboard.network.rest.RetrofitClient
import com.zalrorex.liveboard.network.rest.Success
import com.zalrorex.liveboard.network.rest.client.AccountClient
import com.zalrorex.liveboard.persistence.room.Database
import com.zalrorex.liveboard.persistence.room.entity.UploadState
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import localbackend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Groups, contacts, chat, participants and recordings kept in the account's database by their managers. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GroupChatRecordingStorageTest {

    private lateinit var app: Application
    /**
     * Ann's server id from her sign-up response, used as the current account and the recording's
     * owner.
     */
    private lateinit var me: String

    @Before
    fun signUpAndOpenTheAccountsDatabase() = runBlocking {
        app = RuntimeEnvironment.getApplication()
        LocalBackend.start(app)
        SettingsPreferencesFactory.application = app
        AccountPreferencesFactory.application = app
        RetrofitClient.init(app)
        // Bo is signed up first so that his email is a registered one when the group invites it;
        // his response is not kept.
        AccountClient().signUp(SignUpDto("Bo", "Ray", "bo@x.test", "secret1", "student"))
        // The cast to Success throws if sign-up fails; Ann's login is the account used from here
        // on.
        val login = (AccountClient().signUp(SignUpDto("Ann", "Lee", "ann@x.test", "secret1", "tutor")) as Success).data
        me = login.accountData.id
        SettingsPreferencesFactory.settings.currentAccountId = me
        // What the sign-in writes: the token and the free plan's group limit.
        AccountPreferencesFactory.accountsPreferences.getAccount(me).apply {
            // maxGroupsCount 1 sets up the refusal checked after the first group is created.
            authToken = "Bearer ${login.accessToken}"; maxGroupsCount = 1
        }
        // Called a second time now that the account holds a token; the first init served the
        // sign-ups.
        RetrofitClient.init(app)
        Database.init(app)
    }

    @Test
    fun storesGroupsContactsMessagesParticipantsAndRecordings() = runBlocking {
        // A group created with a registered and an unregistered email, then the sync stores groups, contacts, links.
        val groups = GroupContactManager(app)
        val created = groups.createGroupAndInvite("Math", emptyList(), listOf("bo@x.test", "cy@x.test"))
        // A failure is thrown as an AssertionError carrying its text, so the test report shows why
        // creation failed.
        val groupId = (created as? UiResponse.Success ?: throw AssertionError(created.toString())).data
        assertTrue(groups.syncGroupsAndContactsNew() is UiResponse.Success)
        assertEquals("Math", GroupContactManager.getGroup(groupId)?.name)
        val members = groups.getGroupMembers(groupId, null)!!
        assertEquals(listOf("Bo Ray"), members.members.map { it.name })
        assertEquals(listOf("cy@x.test"), members.invitedMembers)
        assertEquals(listOf("Bo Ray"), groups.getContacts("Bo").map { it.name })
        // The free plan allows one group: a second is refused before any call.
        val refused = groups.createGroupAndInvite("Physics", emptyList(), emptyList()) as UiResponse.Failure
        assertEquals(R.string.error_max_groups_count_reached, refused.errorStringRes)

        // The chat of board 5, in arrival order.
        val chat = MessageManager(app)
        chat.insertMessage(5, MessageDto(id = "m1", sender = "Bo", text = "hi", createdTime = 1, senderId = "b"))
        chat.insertMessage(5, MessageDto(id = "m2", sender = "Ann", text = "hello", createdTime = 2, senderId = me))
        // getBoardMessages gives a flow, and first() takes its current list in insertion order:
        // m1, then m2.
        assertEquals(listOf("hi", "hello"), chat.getBoardMessages(5).first().map { it.text })

        // Participants: the second list updates Bo, adds Di and drops Cy; invitations keep contacts and emails apart.
        val participants = ParticipantManager(app)
        val bo = members.members.single().serverId!!
        participants.updateSessionParticipants(5, listOf(ParticipantDto(id = bo, name = "Bo"), ParticipantDto(id = "cy", name = "Cy")))
        participants.updateSessionParticipants(5, listOf(ParticipantDto(id = bo, name = "Bo", drawingEnabled = true), ParticipantDto(id = "di", name = "Di")))
        // After the second update, Cy is gone because he was missing from it, Bo's drawingEnabled
        // is true and Di is new with false. Sorting by name makes the comparison independent of
        // the stored order.
        assertEquals(listOf("Bo" to true, "Di" to false), participants.getBoardParticipants(5).map { it.name to it.isDrawingEnabled }.sortedBy { it.first })
        participants.applyInvitedParticipants(5, InvitationsDto(contacts = listOf(bo), emails = listOf("ed@x.test")))
        assertEquals(listOf("ed@x.test"), participants.getSessionInvitedEmails(5)!!.awaitValue())
        assertEquals(listOf("Bo Ray"), participants.getSessionInvitedParticipants(5)!!.awaitValue().map { it.name })

        // A screen recording: stored locally, uploading, posted to the server, then kept through a sync.
        val recordings = RecordingManager(app)
        // An 8-byte file named a1.mp4 is written into the account's videos folder, which is
        // created if needed, so the recording has a local file to send.
        File(FileManager.getInstance(app).getAccountDir(FileManager.AccountFilesDir.VIDEOS), "a1.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(8)) }
        val id = RecordingManager.insertRecording(recordings.createScreenRecording().apply { name = "Lesson"; localFileName = "a1.mp4"; ownerId = me })
        // Marking it UPLOADING is what makes getUploadingRecordings return it.
        recordings.updateRecordingUploadState(id, UploadState.UPLOADING)
        assertEquals(listOf(id), recordings.getUploadingRecordings()!!.map { it.id })
        assertTrue(recordings.sendLocalRecording(recordings.getRecording(id)!!) is UiResponse.Success)
        recordings.updateRecordingUploadState(id, UploadState.UPLOADED)
        // The sync must keep the local name, file name and UPLOADED state, and it leaves nothing
        // in the uploading list.
        assertTrue(recordings.syncRecordings() is UiResponse.Success)
        val synced = recordings.getRecording(id)!!
        assertEquals("Lesson" to "a1.mp4", synced.name to synced.localFileName)
        assertEquals(UploadState.UPLOADED, synced.uploadState)
        assertTrue(recordings.getUploadingRecordings()!!.isEmpty())
    }

    /** Room computes LiveData queries off the main thread and posts the result to it. */
    private fun <T> LiveData<T>.awaitValue(): T {
        // An observer is attached because LiveData without an active observer does not compute its
        // value.
        observeForever {}
        // Up to 200 rounds of running the main looper and sleeping 10 ms, about 2 s in total,
        // before giving up.
        repeat(200) { ShadowLooper.idleMainLooper(); value?.let { return it }; Thread.sleep(10) }
        throw AssertionError("no value")
    }
}
