package com.zalrorex.liveboard.calls

import android.Manifest
import android.content.Intent
import android.media.MediaRecorder
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.background.Background
import com.zalrorex.liveboard.board.BoardSteps
import com.zalrorex.liveboard.calls.CallsSteps.tap
import com.zalrorex.liveboard.dashboard.Dash
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.domain.manager.RecordingManager
import com.zalrorex.liveboard.pages.fragments.RecordingsRedesignFragment
import com.zalrorex.liveboard.persistence.models.CollectionSortType
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.services.ScreenRecorder
import com.zalrorex.liveboard.services.UploadRecordingService
import com.zalrorex.liveboard.widget.redesign.card.Card
import localbackend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** Record the open board from its more menu; pause, resume, stop: the recording is stored and listed in the recordings tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RecordingJobTest {
    @Before
    fun signIn() {
        LocalBackend.start(Steps.app)
        BoardSteps.signedIn("ann@example.com")
    }

    @Test
    fun recordTheOpenBoardPauseResumeAndStop() {
        val board = CallsSteps.newBoard()
        shadowOf(Steps.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val screen = BoardSteps.openAsDashboard(board.id)
        CallsSteps.startRecording(screen)
        // Android's encoder records the screen and, as the settings say, the microphone
        val encoder = shadowOf(ReflectionHelpers.getField<MediaRecorder>(
            ReflectionHelpers.getField<ScreenRecorder>(BoardSteps.recorder, "screenRecorder"), "mediaRecorder"))
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, encoder.state)
        assertTrue(SettingsPreferencesFactory.settings.isAudioRecordingEnabled)
        assertEquals(MediaRecorder.AudioSource.MIC, encoder.audioSource)

        // The recording controller over the board: a finger on its button opens it; pause, resume, then stop and confirm
        Dash.tap(screen.findViewById<android.view.View>(R.id.menuButton))
        assertTrue(screen.findViewById<android.view.View>(R.id.pauseButton).isShown)
        tap(screen, R.id.pauseButton)
        assertEquals(ScreenRecorder.STATE_PAUSED, BoardSteps.recorder.state)
        tap(screen, R.id.pauseButton)
        assertEquals(ScreenRecorder.STATE_STARTED, BoardSteps.recorder.state)
        tap(screen, R.id.stopButton)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { BoardSteps.recorder.state == ScreenRecorder.STATE_INITIAL })
        // The app offers to upload it; not now
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()

        // Stored as the account's recording of the board, with the file the encoder wrote
        val stored = RecordingManager(Steps.app).getRecordingsSorted(null, null, CollectionSortType.CREATED_DATE).single()
        assertEquals(board.name, stored.name)
        assertEquals(File(FileManager.getInstance(Steps.app).getAccountDir(FileManager.AccountFilesDir.VIDEOS), stored.localFileName!!).path,
            encoder.outputPath)
        assertEquals(null, screen.findViewById<android.view.View>(R.id.menuButton))

        // The user goes back to the dashboard: the recordings tab lists it
        screen.finish()
        Background.service(UploadRecordingService::class.java)
        val main = ScreenDriver.start(Intent().setClassName(Steps.app, Steps.MAIN)) as FragmentActivity
        main.findViewById<android.view.View>(R.id.recordings_tab).performClick()
        assertTrue(waitFor { recordingsTab(main.supportFragmentManager)?.view?.let { board.name in texts(it) } == true })

        // From its card's menu the user duplicates it: the copy is listed under its own name
        // (on a device the encoder leaves its video file; Robolectric's writes none)
        File(encoder.outputPath).writeBytes(ByteArray(1024))
        Dash.tap(generateSequence(Dash.view(board.name!!)) { it.parent as? android.view.View }.filterIsInstance<Card>().first()
            .findViewById<android.view.View>(R.id.header_icon_end))
        Dash.tap(Steps.text(R.string.duplicate))
        assertTrue(waitFor { recordingsTab(main.supportFragmentManager)?.view?.let { "Untitled board (copy)" in texts(it) } == true })
    }

    private fun recordingsTab(fragments: FragmentManager): RecordingsRedesignFragment? = fragments.fragments
        .firstNotNullOfOrNull { it as? RecordingsRedesignFragment ?: recordingsTab(it.childFragmentManager) }

    private fun texts(view: android.view.View): List<String> = if (view is ViewGroup)
        (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else listOfNotNull((view as? TextView)?.text?.toString())
}
