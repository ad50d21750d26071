/*
 * Drives the share flow for a recording that exists only on the backend. An account signs in
 * through the UI. The test then creates a recording and uploads its bytes over plain HTTP with
 * that account's token, and starts the app again so its sync lists the recording. Tapping share in
 * the card's menu starts a download, and the test keeps delivering started services and reading
 * started activities until a chooser intent appears. It then checks that the shared stream names
 * the recording's local file and that this file holds exactly the uploaded bytes.
 */
package com.zalrorex.liveboard.background

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.ScreenDriver.nextStarted
import com.zalrorex.liveboard.authentication.ScreenDriver.waitFor
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.authentication.Steps.app
import com.zalrorex.liveboard.authentication.Steps.backend
import com.zalrorex.liveboard.background.Background.leave
import com.zalrorex.liveboard.background.Background.open
import com.zalrorex.liveboard.background.Background.runStartedServices
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.domain.manager.RecordingManager
import com.zalrorex.liveboard.persistence.models.CollectionSortType
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.services.UploadRecordingService
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.random.Random
import localbackend.LocalBackend
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A recording kept on the backend is downloaded to share it, and the share chooser is offered its file. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DownloadJobTest {
    @Before
    fun startBackend() {
        LocalBackend.start(app)
    }

    /** A recording the account uploads from another device: created, its file put to the upload URL, marked uploaded. */
    private fun uploadedElsewhere(token: String, bytes: ByteArray) {
        val recording = backend("POST", "recording", JSONObject().put("fileName", "Webinar.mp4"), token)
        // The bytes go straight to the storage URL, outside the app's own clients; doOutput must
        // be set before the output stream is opened, or the PUT carries no body.
        val put = URL(recording.getString("uploadUrl")).openConnection() as HttpURLConnection
        put.requestMethod = "PUT"
        put.doOutput = true
        put.setRequestProperty("Content-Type", "video/mp4")
        put.outputStream.use { it.write(bytes) }
        // Reading responseCode makes the request complete, so the bytes are stored before the
        // recording is marked uploaded.
        assertEquals(200, put.responseCode)
        backend("PUT", "recording/${recording.getString("id")}/uploaded", JSONObject(), token)
    }

    @Test
    fun downloadARecordingAndShareItsFile() {
        Background.signIn("ann@example.com").leave()
        // 200,000 random bytes tie the final byte comparison to this upload and no other stored
        // file.
        val bytes = Random.nextBytes(200_000)
        // The backend helper takes the raw token, so the "Bearer " prefix that sign-in stored is
        // stripped off.
        uploadedElsewhere(AccountPreferencesFactory.accountsPreferences.getCurrentAccount()!!.authToken!!.removePrefix("Bearer "), bytes)

        // The next start syncs the recordings; the recordings tab (bound to the upload service) lists it
        Background.service(UploadRecordingService::class.java)
        val main = open(Steps.launch()).get()
        val recordings = RecordingManager(app)
        // waitFor polls until the synced row appears in the local database; the card lookup below
        // needs the recording to be listed.
        assertTrue(waitFor { recordings.getRecordingsSorted(null, null, CollectionSortType.UPDATED_DATE).any { it.name == "Webinar" } })
        main.findViewById<View>(R.id.recordings_tab).performClick()
        ScreenDriver.idle()
        val list = main.findViewById<RecyclerView>(R.id.recordings)
        // Only laid-out children are searched, and single fails the test unless exactly one card
        // shows "Webinar".
        val card = (0 until list.childCount).map { list.getChildAt(it) }.single { it.findViewById<TextView>(R.id.header_title)?.text == "Webinar" }
        card.findViewById<View>(R.id.header_icon_end).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.share_file).performClick()

        var chooser: Intent? = null
        // (the dashboard also asks for the notification permission as it starts)
        assertTrue(waitFor { runStartedServices(); chooser = generateSequence { nextStarted() }.firstOrNull { it.action == Intent.ACTION_CHOOSER }; chooser != null })
        // The chooser carries the ACTION_SEND intent it wraps in EXTRA_INTENT.
        val share = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val file = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The file shared is the download, kept as the recording's local file
        val local = recordings.getRecordingsSorted(null, null, CollectionSortType.UPDATED_DATE).single { it.name == "Webinar" }.localFileName!!
        // Only the URI's last path segment is compared, against the file name stored on the
        // recording's row.
        assertEquals(local, file.lastPathSegment)
        assertArrayEquals(bytes, File(FileManager.getInstance(app).getAccountDir(FileManager.AccountFilesDir.VIDEOS), local).readBytes())
    }
}
