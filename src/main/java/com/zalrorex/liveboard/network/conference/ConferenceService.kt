/*
 * Base class for a foreground service that runs one conference call, leaving the transport to
 * subclasses through joinConference, leaveConference, setHoldCall and focusGainedAfterDelay. A
 * start intent moves the service from IDLE to CONNECTING, shows the call notification and asks the
 * subclass to join. Mute and hang-up intents are routed to the subclass. Subclasses call
 * requestAudioFocus, and the focus listener then holds, resumes or ends the call as the system
 * changes focus. releaseData undoes all of this: it resets the state, removes the notification,
 * gives back audio focus and restores the saved audio mode, then stops the service.
 */
package com.zalrorex.liveboard.network.conference

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Binder
import android.os.Build
import android.os.IBinder

import androidx.annotation.CallSuper

import com.zalrorex.liveboard.LiveBoardApplication
import com.zalrorex.liveboard.domain.data.CallOptions
import com.zalrorex.liveboard.notification.NotificationHelper
import com.zalrorex.liveboard.util.LogUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

/**
 * The service is also a coroutine scope on the IO dispatcher, so cancel() in onDestroy stops any
 * coroutines launched from it.
 */
abstract class ConferenceService: Service(), CoroutineScope by
        CoroutineScope(Dispatchers.IO) {

    companion object {
        const val ACTION_START_CALL = "liveboard.action.start_call"

        const val EXTRA_SESSION_ID = "extra.session_id"
        const val EXTRA_CALL_OPTIONS = "extra.call_options"

        /**
         * Every startForeground call uses this one ID, so a second call replaces the shown
         * notification.
         */
        private const val CALL_NOTIFICATION_ID = 1
    }

    var callStateListener: CallStateListener? = null

    /**
     * Subclasses set this flag, and releaseData clears it.
     */
    var isRecording = false
        protected set

    /**
     * Set from the start intent's call options and changed through setMuted.
     */
    var isMuted = false
        private set

    abstract val callNotification: Notification

    protected lateinit var notificationHelper: NotificationHelper
    private var isInForeground = false

    protected lateinit var audioManager: AudioManager
    protected var state = State.IDLE
    private var focusRequest: AudioFocusRequest? = null
    /**
     * Overwritten with the current mode by each focus request that passes the early return, then
     * written back in abandonAudioFocus.
     */
    private var savedAudioMode = -2
    protected var audioFocusState = AudioFocusState.NO_FOCUS

    private val audioFocusListener = object: AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(focusChange: Int) {
            when(focusChange) {
                // Because the request sets willPauseWhenDucked, the system reports ducking here
                // instead of lowering the volume itself. The call is held, and FOCUS_PAUSED marks
                // it to be resumed on the next gain.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    audioFocusState = AudioFocusState.FOCUS_PAUSED
                    setHoldCall(true)
                }
                AudioManager.AUDIOFOCUS_GAIN -> {
                    // Once the call is being torn down, a late focus gain must not resume it or
                    // turn the speaker on.
                    if(state == State.DISCONNECTING) return

                    if(audioFocusState == AudioFocusState.FOCUS_PAUSED) {
                        setHoldCall(false)
                    } else if(audioFocusState == AudioFocusState.FOCUS_DELAYED) {
                        if(!audioManager.isSpeakerphoneOn) {
                            audioManager.isSpeakerphoneOn = true
                        }
                        focusGainedAfterDelay()
                    }

                    audioFocusState = AudioFocusState.HAS_FOCUS
                }
                // Both permanent and transient loss end the call.
                AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    leaveConference()
                }

            }
        }
    }

    override fun onCreate() {
        audioManager = (getSystemService(AUDIO_SERVICE) as AudioManager)

        notificationHelper = NotificationHelper(application as LiveBoardApplication, "liveboard.call_channel")
    }

    override fun onBind(intent: Intent?): IBinder? {
        return LocalBinder()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        when(intent.action) {
            ACTION_START_CALL -> {
                // Start intents arriving outside IDLE are dropped, so a repeated start never joins
                // a second conference.
                if(state != State.IDLE) return START_NOT_STICKY
                state = State.CONNECTING
                // Both extras are required; a missing one throws here.
                val sessionId = intent.getStringExtra(EXTRA_SESSION_ID)!!
                val callOptions: CallOptions = intent.getParcelableExtra(EXTRA_CALL_OPTIONS)!!
                isMuted = callOptions.muted
                // The service goes to the foreground before joining.
                startOrUpdateForeground()

                joinConference(sessionId, callOptions.record, callOptions.mutedOnJoin)
            }
            "liveboard.action.mute" -> setMutedWithCallback(!isMuted)
            "liveboard.action.hang_up" -> leaveConference()
        }

        return START_NOT_STICKY
    }

    override fun onDestroy() {
        LogUtils.log("onDestroy", ConferenceService::class.java)
        when(state) {
            // A connected call is left normally. During connection, the scope's coroutines are
            // cancelled, and DISCONNECTING makes the focus listener ignore later gains.
            State.CONNECTED -> leaveConference()
            State.CONNECTING -> {
                cancel()
                state = State.DISCONNECTING
            }
            else -> {}
        }
    }

    protected fun startOrUpdateForeground() {
        isInForeground = true
        startForeground(CALL_NOTIFICATION_ID, callNotification)
    }

    private fun stopForeground() {
        if(isInForeground) {
            stopForeground(true)
            isInForeground = false
        }
    }

    protected fun requestAudioFocus() {
        // Returning here keeps savedAudioMode from being overwritten with MODE_IN_COMMUNICATION
        // while focus is already held.
        if(audioFocusState == AudioFocusState.HAS_FOCUS) return
        LogUtils.log("Requesting audio focus", ConferenceService::class.java)

        savedAudioMode = audioManager.mode

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).apply {
                setAudioAttributes(AudioAttributes.Builder().apply {
                    setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                }.build())
                // With delayed gain accepted, the request can return AUDIOFOCUS_REQUEST_DELAYED,
                // and the later AUDIOFOCUS_GAIN runs the FOCUS_DELAYED branch of the listener.
                setAcceptsDelayedFocusGain(true)
                setWillPauseWhenDucked(true)
                setOnAudioFocusChangeListener(audioFocusListener)
            }.build()
            val result = audioManager.requestAudioFocus(request)

            when(result) {
                AudioManager.AUDIOFOCUS_REQUEST_DELAYED ->  {
                    LogUtils.log("Focus delayed", ConferenceService::class.java)
                    audioFocusState = AudioFocusState.FOCUS_DELAYED
                    // The request is kept even while delayed, so abandonAudioFocus can cancel it.
                    focusRequest = request
                }
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                    LogUtils.log("Focus granted", ConferenceService::class.java)
                    // The communication mode is set only once focus is actually granted.
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    audioFocusState = AudioFocusState.HAS_FOCUS
                    focusRequest = request
                }
                else -> {
                    LogUtils.log("Focus rejected", ConferenceService::class.java)
                    audioFocusState = AudioFocusState.NO_FOCUS
                }
            }
        } else {
            // Before Android O there is no delayed result, so only granted or rejected are
            // handled.
            @Suppress("DEPRECATION")
            val result = audioManager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN)

            if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                LogUtils.log("Focus granted", ConferenceService::class.java)
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                audioFocusState = AudioFocusState.HAS_FOCUS
            } else {
                LogUtils.log("Focus rejected", ConferenceService::class.java)
                audioFocusState = AudioFocusState.NO_FOCUS
            }
        }
    }

    private fun abandonAudioFocus() {
        if(audioFocusState == AudioFocusState.NO_FOCUS) return

        LogUtils.log("Abandoning audio focus", ConferenceService::class.java)
        // Cleared first, so the early return blocks a second abandon.
        audioFocusState = AudioFocusState.NO_FOCUS

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest?.let {
                audioManager.abandonAudioFocusRequest(it)
                focusRequest = null
            }
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(audioFocusListener)
        }

        // Restores the mode saved by the matching requestAudioFocus.
        audioManager.mode = savedAudioMode
    }

    protected abstract fun joinConference(sessionId: String, record: Boolean, mutedOnJoin: Boolean)

    abstract fun leaveConference()

    abstract fun focusGainedAfterDelay()

    abstract fun setHoldCall(hold: Boolean)

    @CallSuper
    protected open fun releaseData() {
        state = State.IDLE
        stopForeground()

        if(audioFocusState != AudioFocusState.NO_FOCUS) {
            abandonAudioFocus()
        }

        isRecording = false

        stopSelf()
    }

    protected abstract fun setMutedWithCallback(muted: Boolean)

    @CallSuper
    open fun setMuted(muted: Boolean) {
        this.isMuted = muted
    }

    /**
     * Gives clients in the same process a direct reference to the running service.
     */
    inner class LocalBinder: Binder() {
        fun getService(): ConferenceService = this@ConferenceService
    }

    interface CallStateListener {
        fun onConnected()
        fun onDisconnected()
        fun onConnectFailed()
        fun onMuteStateChanged(muted: Boolean)
    }

    /**
     * This class moves IDLE to CONNECTING on start, sets DISCONNECTING in onDestroy and returns to
     * IDLE in releaseData. CONNECTED is assigned only by subclasses.
     */
    protected enum class State {
        CONNECTING,
        DISCONNECTING,
        CONNECTED,
        IDLE
    }

    /**
     * FOCUS_DELAYED and FOCUS_PAUSED tell the focus listener whether a gain should complete a
     * delayed start or lift a hold.
     */
    protected enum class AudioFocusState {
        HAS_FOCUS,
        FOCUS_DELAYED,
        FOCUS_PAUSED,
        NO_FOCUS
    }
}
