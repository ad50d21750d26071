/*
 * Runs screen recording as a foreground service that is driven by start intents and by bound
 * clients. A caller passes the MediaProjection grant through the companion's startRecording.
 * onStartCommand turns that grant into a projection and hands it to a ScreenRecorder, whose state
 * then drives the notification and the Listener callbacks. The service keeps the active recorder,
 * the drawing id and a foreground flag, and each accepted start, pause, resume or stop rebuilds
 * the notification from the current state. Stop and failure reports from the recorder come back
 * through screenRecordingListener, which updates the session flag and shuts the service down.
 */
package com.zalrorex.liveboard.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.IBinder
import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.domain.manager.RecordingManager
import com.zalrorex.liveboard.notification.NotificationHelper
import com.zalrorex.liveboard.persistence.room.entity.RecordingStatus
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.services.ServiceUtil.startForegroundService
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.showToast
import java.io.File
import java.io.IOException
import java.util.UUID

class RecorderService : Service() {

    companion object {

        /**
         * Start the recording while running service.
         * @param context App context.
         * @param resultCode [MediaProjection] result code.
         * @param data [MediaProjection] result data.
         * @param drawingId The drawing id of the video
         * @param recordingTitle The name of the video
         * @param recordingGroupId The group id of the video
         */
        fun startRecording(
            context: Context,
            resultCode: Int,
            data: Intent,
            drawingId: Long,
            recordingTitle: String?,
            recordingGroupId: String?
        ) {
            // Sends a plain startService intent; the service moves itself into the foreground in
            // onStartCommand before it asks for the projection.
            val intent = Intent(context, RecorderService::class.java)
            intent.action = ACTION_START_RECORDING
            intent.putExtra(EXTRA_RESULT_CODE, resultCode)
            intent.putExtra(EXTRA_DATA, data)
            intent.putExtra(EXTRA_DRAWING_ID, drawingId)
            intent.putExtra(EXTRA_TITLE, recordingTitle)
            intent.putExtra(EXTRA_GROUP_ID, recordingGroupId)
            context.startService(intent)
        }

        /**
         * A fixed id means each startForeground call replaces the same notification instead of
         * adding another.
         */
        private const val SCREEN_RECORDING_NOTIFICATION_ID = 2

        private const val ACTION_START_RECORDING = "action.start_recording"
        private const val EXTRA_RESULT_CODE = "extra.result_code"
        private const val EXTRA_DATA = "extra.data"
        private const val EXTRA_DRAWING_ID = "extra.drawing_id"
        private const val EXTRA_TITLE = "extra.recording_title"
        private const val EXTRA_GROUP_ID = "extra.recording_group_id"

        /**
         * Reason codes passed to Listener.onRecordingFailed: memory for an IOException during
         * setup, mic in use when the recorder does not reach the recording state, and unknown for
         * failures the recorder reports later.
         */
        const val RECORDING_FAILED_REASON_MEMORY = 1
        const val RECORDING_FAILED_REASON_MIC_IN_USE = 2
        const val RECORDING_FAILED_REASON_UNKNOWN = 3
    }

    interface Listener {
        /**
         * Callback invoked when the state of the recorder changes.
         * @param state Current state of the recorder.
         */
        fun onRecordingStateChanged(state: Int)

        /**
         * Called when recording stopped abnormally without user intent or when memory is full.
         */
        fun onRecordingFailed(reason: Int)

        /**
         * Called when recording stopped with user intent or when memory is full.
         */
        fun onRecordingStopped(recordingId: Long)
    }

    /**
     * Set only once a recorder reaches state 3 after start; state, pause, resume and stop all read
     * through it, and null makes state report 1.
     */
    private var screenRecorder: ScreenRecorder? = null
    private lateinit var notificationHelper: NotificationHelper
    private lateinit var sessionTaskExecutor: SessionTaskExecutor
    /**
     * Set by startForeground and never cleared in this class, so stopForeground acts only if the
     * service has been in the foreground at least once.
     */
    private var isInForeground = false

    /**
     * Drawing id of the recording
     */
    private var drawingId: Long = 0

    /**
     * Client callback set through the binder; it may be null, so every report to it is optional.
     */
    var listener: Listener? = null

    override fun onCreate() {
        super.onCreate()
        // Both helpers are created here because onStartCommand and the recorder callbacks use them
        // without null checks.
        sessionTaskExecutor = SessionTaskExecutor.getInstance(application)
        notificationHelper = NotificationHelper(
            application as LiveBoardApplication,
            "liveboard.call_channel"
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            when (it.action) {
                ACTION_START_RECORDING -> {
                    // A missing extra gives 0, which startForeground logs as an error but still
                    // uses for the notification.
                    drawingId = it.getLongExtra(EXTRA_DRAWING_ID, 0)
                    val recordingName = it.getStringExtra(EXTRA_TITLE)
                    val recordingGroupId = it.getStringExtra(EXTRA_GROUP_ID)
                    val resultCode = it.getIntExtra(
                        EXTRA_RESULT_CODE,
                        -1
                    )
                    val result = it.getParcelableExtra<Intent>(EXTRA_DATA)!!
                    // The service enters the foreground with the media projection type before
                    // getMediaProjection is called, the order that recent Android versions require
                    // for projection services.
                    startForeground()
                    startRecording(
                        (applicationContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).getMediaProjection(
                            resultCode,
                            result
                        )!!,
                        recordingName,
                        recordingGroupId
                    )
                }

                "liveboard.action.pause/resume_recording" -> {
                    // Toggles on the current recorder state; any other state, including 1 when
                    // there is no recorder, ignores the action.
                    when (state) {
                        3 -> pause() // recording
                        4 -> resume() // paused
                    }
                }

                "liveboard.action.stop_recording" -> stop()
            }
        }

        // Returns the base Service start mode for every action, whether or not it was handled.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder {
        // Each bind returns a new binder whose getService hands clients this instance, so they can
        // set listener and call pause, resume and stop.
        return LocalBinder()
    }

    inner class LocalBinder : Binder() {
        fun getService(): RecorderService = this@RecorderService
    }

    private fun startRecording(mediaProjection: MediaProjection, name: String?, groupId: String?) {
        // A second start while a recording is running or paused stops the old recorder first; the
        // conflict is logged, but the new start still continues.
        if (screenRecorder?.state == 3 ||
            screenRecorder?.state == 4
        ) {
            LogUtils.logException(
                IllegalStateException(
                    "Recording already started"
                )
            )
            stop()
        }

        // The entity is marked in progress and tied to the current account, if there is one,
        // before the recorder receives it.
        val recordingEntity = RecordingManager(this).createScreenRecording()
            .apply {
                this.groupId = groupId
                this.name = name
                this.status = RecordingStatus.IN_PROGRESS
                this.ownerId = AccountPreferencesFactory.accountsPreferences.getCurrentAccount()?.accountId
            }
        // A random UUID name gives each recording its own file in the account's videos directory.
        val recordingFile = File(
            FileManager.getInstance(this).getAccountDir(FileManager.AccountFilesDir.VIDEOS),
            "${UUID.randomUUID()}.mp4"
        )
        try {
            ScreenRecorder(this)
                .apply {
                    setRecordingEntity(recordingEntity)
                    prepare(mediaProjection, recordingFile)
                    start()
                    // The recorder is kept and wired to screenRecordingListener only when start
                    // actually reached state 3; otherwise the service leaves the foreground and
                    // stops without storing it.
                    if (state == 3) {
                        this@RecorderService.screenRecorder = this
                        this.listener = screenRecordingListener
                        sessionTaskExecutor.sessionManager.setScreenRecordingStarted(true)
                        this@RecorderService.listener?.onRecordingStateChanged(state)
                    } else {
                        // no mic
                        this@RecorderService.listener?.onRecordingFailed(
                            RECORDING_FAILED_REASON_MIC_IN_USE
                        )
                        this@RecorderService.stopForeground()
                        this@RecorderService.stopSelf()
                    }
                }
        } catch (e: IOException) {
            // An IOException from setup is reported with the memory reason code, and the service
            // then shuts down in the same way as in the mic case.
            LogUtils.logException(e)
            listener?.onRecordingFailed(RECORDING_FAILED_REASON_MEMORY)
            stopForeground()
            stopSelf()
        }
    }

    /**
     * Stop recording
     */
    fun stop() {
        // When the recorder accepts the stop, the service stays up and only refreshes its
        // notification, and shutdown is left to onRecordingStopped when the recorder reports it.
        // With no recorder, or a refused stop, the service is shut down at once.
        screenRecorder?.let {
            if (it.stop()) {
                startForeground()
                listener?.onRecordingStateChanged(state)
                return
            }
        }
        stopService()
    }

    /**
     * Resume the paused recording
     */
    fun resume() {
        screenRecorder?.let {
            // The notification and listener are updated only if the recorder accepted the resume;
            // a refused call changes nothing.
            if (it.resume()) {
                startForeground()
                listener?.onRecordingStateChanged(state)
            }
        }
    }

    /**
     * Pause recording.
     */
    fun pause() {
        screenRecorder?.let {
            // As with resume, nothing is refreshed unless the recorder accepted the pause.
            if (it.pause()) {
                startForeground()
                listener?.onRecordingStateChanged(state)
            }
        }
    }

    /**
     * State of the recording; 1 when there is no recorder.
     */
    val state: Int
        get() = screenRecorder?.state ?: 1

    private fun startForeground() {
        // A zero id is logged but not rejected, so the notification is still shown.
        if (drawingId == 0L) {
            LogUtils.logException(IllegalArgumentException("Drawing id is 0"))
        }

        // The notification reflects the current state, so calling this after each state change
        // refreshes it under the same id.
        val notification = notificationHelper.getScreenRecordingNotification(
            this,
            state,
            drawingId
        )

        startForegroundService(
            SCREEN_RECORDING_NOTIFICATION_ID,
            notification,
            ServiceType.MEDIA_PROJECTION
        )
        isInForeground = true
    }

    private fun stopForeground() {
        if (isInForeground) {
            // Passing true also removes the notification when the service leaves the foreground.
            stopForeground(true)
        }
    }

    private fun stopService() {
        stopForeground()
        stopSelf()
    }

    private val screenRecordingListener = object : ScreenRecorder.Listener {
        override fun onRecordingStopped(recordingId: Long) {
            // A replaced recorder may report its stop after a newer recording has started; that
            // newer recording keeps the session flag and the service.
            val newerRecordingRunning = state == 3 || state == 4
            if (!newerRecordingRunning) sessionTaskExecutor.sessionManager.setScreenRecordingStarted(false)
            // Clients receive the saved recording id first and the new state second, and the
            // service is stopped only after both.
            showToast(this@RecorderService, R.string.message_recording_saved)
            listener?.onRecordingStopped(recordingId)
            listener?.onRecordingStateChanged(state)
            if (!newerRecordingRunning) stopService()
        }

        override fun onLowMemory() {
            // Only warns the user and pushes the state; the recording keeps running, and no stop
            // is triggered here.
            showToast(this@RecorderService, R.string.warning_recording_will_stop_memory_is_full, true)
            listener?.onRecordingStateChanged(state)
        }

        override fun onRecordingFailed(messageRes: Int) {
            // Unlike a stop, a failure clears the session flag and stops the service even if a
            // newer recorder is active. Clients see only the unknown reason, while the recorder's
            // own message goes to a toast.
            sessionTaskExecutor.sessionManager.setScreenRecordingStarted(false)
            showToast(this@RecorderService, messageRes)
            listener?.onRecordingFailed(RECORDING_FAILED_REASON_UNKNOWN)
            stopService()
        }
    }
}
