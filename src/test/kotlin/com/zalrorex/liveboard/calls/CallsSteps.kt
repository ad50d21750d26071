/*
 * Holds shared setup steps: making a board through the session task, storing a quiz template on
 * the local backend, clicking a view and then idling, and starting a screen recording. The
 * recording step supplies by hand what the device and system would provide. That means an H.264
 * encoder in the codec list, free storage, and the consent screen's result carrying a stub media
 * projection. It also delivers the recorder service's start command directly to the shared
 * recorder.
 */
package com.zalrorex.liveboard.calls

import android.app.Activity
import android.content.Intent
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.view.View
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver.idle
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.board.BoardSteps
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.data.CreateBoardOptions
import com.zalrorex.liveboard.persistence.models.analytic.BoardOpenType
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity
import com.zalrorex.liveboard.services.ScreenRecorder
import localbackend.LocalBackend
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowStatFs

/** The steps the recording, call and assessment jobs on the board share. */
object CallsSteps {
    /** A board made as the dashboard's create drawer makes it. */
    fun newBoard(): DrawingEntity = BoardSteps.taskResult<DrawingEntity>(SessionTaskExecutor.TASK_CREATE_SESSION) {
        // Portrait options, and first of the task's result is the created board entity.
        createSession(CreateBoardOptions(landscape = false), BoardOpenType.CreateBoardType.Portrait)
    }.first

    /** A published two-question template made on the backend's web side; the right answers are a and c. */
    fun fractionsQuiz(ownerEmail: String): String {
        // One option in the map form the template takes; isCorrect marks the right answer.
        fun choice(id: String, text: String, correct: Boolean) = mapOf("id" to id, "content" to text, "isCorrect" to correct)
        // Returns the string the backend gives for the new template, which tests pass on when
        // attaching the assessment.
        return LocalBackend.addTemplate(ownerEmail, "Fractions quiz", listOf(
            mapOf("id" to "q1", "type" to "single-choice", "content" to "1/2 + 1/4 = ?", "orderWeight" to 1,
                "options" to listOf(choice("a", "3/4", true), choice("b", "2/6", false))),
            mapOf("id" to "q2", "type" to "single-choice", "content" to "1/3 + 1/3 = ?", "orderWeight" to 2,
                "options" to listOf(choice("c", "2/3", true), choice("d", "2/6", false)))))
    }

    /**
     * Clicks the view directly rather than through touch events, then idles so posted work runs
     * before the next step.
     */
    fun tap(screen: Activity, id: Int) {
        screen.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Starts recording the open board from its more menu, on a device with an H.264 encoder and free
     * storage, where the user agrees on Android's screen-capture consent screen.
     */
    fun startRecording(screen: Activity) {
        // Registers a 1920x1080 AVC encoder with High profile, level 4.1 and surface input.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.avc.encoder").setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                    profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh; level = MediaCodecInfo.CodecProfileLevel.AVCLevel41 }))
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build()).build())
        // Reports storage for the app's data directory as 1,000,000 blocks, with 500,000 free and
        // 500,000 available.
        ShadowStatFs.registerStats(Steps.app.filesDir.parentFile!!, 1_000_000, 500_000, 500_000)

        tap(screen, R.id.more_menu_button)
        // The recording entry lives in the latest dialog, the one the more menu opened.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.recording).performClick()
        idle()
        // The consent activity the app started for a result; answering it with RESULT_OK and a
        // Projection stands for the user agreeing.
        val consent = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_OK,
            Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, Projection()))
        idle()
        // Android runs the start the app asked of its declared RecorderService
        val start = generateSequence { shadowOf(Steps.app).nextStartedService }.last { it.action != null }
        // Robolectric does not run the started service, so its start command is delivered to the
        // shared recorder with flags 0 and start id 1.
        BoardSteps.recorder.onStartCommand(start, 0, 1)
        idle()
        assertEquals(ScreenRecorder.STATE_STARTED, BoardSteps.recorder.state)
    }

    /** The projection Android's system grants once the user agrees on its consent screen. */
    class Projection : IMediaProjection.Stub() {
        /**
         * Kept from start so that stop can notify it; callbacks passed to registerCallback are
         * ignored.
         */
        private var callback: IMediaProjectionCallback? = null
        override fun start(callback: IMediaProjectionCallback) { this.callback = callback }
        override fun stop() { callback?.onStop() }
        /**
         * Allows audio and video but not secure video, returns the display flags unchanged, and
         * reports itself valid with no task or launch cookie.
         */
        override fun canProjectAudio() = true
        override fun canProjectVideo() = true
        override fun canProjectSecureVideo() = false
        override fun applyVirtualDisplayFlags(flags: Int) = flags
        override fun registerCallback(callback: IMediaProjectionCallback) = Unit
        override fun unregisterCallback(callback: IMediaProjectionCallback) = Unit
        override fun getLaunchCookie() = null
        override fun getTaskId() = -1
        override fun setLaunchCookie(cookie: android.app.ActivityOptions.LaunchCookie) = Unit
        override fun setTaskId(id: Int) = Unit
        override fun isValid() = true
        override fun notifyVirtualDisplayCreated(id: Int) = Unit
    }
}
