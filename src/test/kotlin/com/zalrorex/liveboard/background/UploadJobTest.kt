/*
 * Runs three upload scenarios on one signed-in MainActivity that has the upload service bound to
 * it. recorded writes random bytes into the account's videos folder and inserts a matching
 * in-progress row, which the recordings tab then lists; menu taps an item in a card's popup. An
 * observer on the service collects each finished task. The first upload is checked end to end
 * against the bytes the backend stored. The second is cancelled from its notification while the
 * backend's state is locked, and the third is left marked uploading before the activity goes away
 * so that the next launch resumes it.
 */
package com.zalrorex.liveboard.background

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.ScreenDriver.nextStarted
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.authentication.Steps.app
import com.zalrorex.liveboard.background.Background.leave
import com.zalrorex.liveboard.background.Background.open
import com.zalrorex.liveboard.background.Background.runStartedServices
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.domain.manager.RecordingManager
import com.zalrorex.liveboard.persistence.room.entity.RecordingStatus
import com.zalrorex.liveboard.persistence.room.entity.UploadState
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.services.UploadRecordingService
import java.io.File
import java.util.UUID
import kotlin.random.Random
import localbackend.LocalBackend
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A stored recording uploads from the recordings tab with progress and shows uploaded on the
 * backend; a cancelled upload stops; an upload left unfinished restarts when the app starts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class UploadJobTest {
    /**
     * A getter, so each use builds a new RecordingManager instead of keeping one for the test
     * instance.
     */
    private val recordings get() = RecordingManager(app)

    @Before
    fun startBackend() {
        LocalBackend.start(app)
    }

    /** A screen recording as ScreenRecorder stores it when stopped: its file in the account's videos, its row in progress. */
    private fun recorded(name: String): Pair<Long, ByteArray> {
        val bytes = Random.nextBytes(300_000)
        val file = File(FileManager.getInstance(app).getAccountDir(FileManager.AccountFilesDir.VIDEOS), "${UUID.randomUUID()}.mp4")
        file.writeBytes(bytes)
        // The returned id is the local row id, which later checks use to read the upload state and
        // the server id.
        val id = RecordingManager.insertRecording(recordings.createScreenRecording().apply {
            this.name = name; status = RecordingStatus.IN_PROGRESS; localFileName = file.name
            ownerId = SettingsPreferencesFactory.settings.currentAccountId
            createdDate = System.currentTimeMillis(); updatedDate = createdDate
        })
        return id to bytes
    }

    /** Opens the recording's menu in the recordings tab and taps the item. */
    private fun menu(main: Activity, name: String, item: Int) {
        val list = main.findViewById<RecyclerView>(R.id.recordings)
        val card = (0 until list.childCount).map { list.getChildAt(it) }
            .first { card -> ScreenDriver.idle(); card.findViewById<android.widget.TextView>(R.id.header_title)?.text == name }
        card.findViewById<View>(R.id.header_icon_end).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(item).performClick()
    }

    /**
     * Null until the upload gives the row a server id, or when the backend holds no recording
     * under that id.
     */
    private fun onBackend(id: Long) = recordings.getRecording(id)?.serverId?.let { LocalBackend.state.recordings[it] }

    @Test
    fun uploadWithProgressCancelAndRestartAtStart() {
        val main = Background.signIn("ann@example.com")
        val service = Background.service(UploadRecordingService::class.java)
        val ended = mutableListOf<UploadRecordingService.Task>()
        // Only tasks with a non-zero result are collected, so progress updates are ignored and
        // each entry is one upload that ended.
        service.addObserver(main.get() as androidx.lifecycle.LifecycleOwner) { if (it.result != 0) ended += it }

        val (lesson, lessonBytes) = recorded("Lesson")
        val (quiz, _) = recorded("Quiz")
        main.get().findViewById<View>(R.id.recordings_tab).performClick()
        ScreenDriver.idle()
        menu(main.get(), "Lesson", R.id.upload)
        // Each poll delivers the pending start command, which is what runs the upload, and then
        // checks the row's state.
        assertTrue(waitFor { runStartedServices(); recordings.getRecording(lesson)!!.uploadState == UploadState.UPLOADED })
        assertEquals("finished", onBackend(lesson)!!.status)
        assertArrayEquals(lessonBytes, LocalBackend.state.files[onBackend(lesson)!!.fileKey]!!.bytes)
        assertTrue(waitFor { ended.size == 1 })
        // A complete upload ends with result 1, with done equal to the full 300,000 bytes, and
        // with from equal to done.
        ended.single().let { assertEquals(1, it.result); assertEquals(lessonBytes.size, it.done); assertEquals(it.from, it.done) }

        // A slow network: the backend holds the upload's first request while the user cancels it
        // from the upload's notification, whose tap opens the dashboard
        menu(main.get(), "Quiz", R.id.upload)
        // The upload cannot move forward while this lock is held, so everything in the block
        // happens before the backend handles its first request.
        synchronized(LocalBackend.state) {
            runStartedServices()
            val notification = shadowOf(service).lastForegroundNotification
            // Tapping the notification body must start MainActivity, and the check also reads that
            // start so later nextStarted calls do not see it.
            notification.contentIntent.send()
            assertEquals(Steps.MAIN, nextStarted()!!.component!!.className)
            // The notification's only action is the cancel; single fails if the notification has
            // no action or several.
            notification.actions.single().actionIntent.send()
            runStartedServices()
        }
        assertTrue(waitFor { ended.size == 2 })
        // The cancelled task ends with result 4, and its row goes back to not uploaded.
        assertEquals(4, ended[1].result)
        assertEquals(UploadState.NOT_UPLOADED, recordings.getRecording(quiz)!!.uploadState)
        // assertNotEquals also passes when the recording never reached the backend, since
        // onBackend then returns null.
        assertNotEquals("finished", onBackend(quiz)?.status)

        // The app closed while a recording was uploading; the next start from the launcher restarts it
        val (review, reviewBytes) = recorded("Review")
        // A row marked UPLOADING with no start command sent is how an upload cut off by the app
        // closing looks.
        recordings.updateRecordingUploadState(review, UploadState.UPLOADING)
        main.leave()
        // This launch is the only thing that can restart Review, since no upload was requested for
        // it.
        open(Steps.launch())
        assertTrue(waitFor { runStartedServices(); recordings.getRecording(review)!!.uploadState == UploadState.UPLOADED })
        assertArrayEquals(reviewBytes, LocalBackend.state.files[onBackend(review)!!.fileKey]!!.bytes)
        // The cancelled Quiz stays not uploaded, so the launch resumes only rows that were left
        // uploading.
        assertEquals(UploadState.NOT_UPLOADED, recordings.getRecording(quiz)!!.uploadState)
    }
}
