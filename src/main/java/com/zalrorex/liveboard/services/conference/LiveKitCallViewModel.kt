package com.zalrorex.liveboard.services.conference

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.data.CallProvider
import com.zalrorex.liveboard.domain.data.Conference
import com.zalrorex.liveboard.domain.data.LiveKitOptions
import com.zalrorex.liveboard.domain.manager.ConferenceManager
import com.zalrorex.liveboard.domain.manager.SessionManager
import com.zalrorex.liveboard.domain.manager.UiResponse
import com.zalrorex.liveboard.network.data.LiveKitCredentialDto
import com.zalrorex.liveboard.persistence.sharedPreferences.Account
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.widget.redesign.dropdown.DropDownAudioType
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.LocalScreencastVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.util.flow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch

/**
 * ViewModel class in charge of managing the logic to connect a LiveKit room to be able to make
 * calls.
 */
class LiveKitCallViewModel(private val app: Application, private var liveKitUrl: String, var isOwner: Boolean? = null) : AndroidViewModel(app) {
    private var conferenceManager: ConferenceManager = ConferenceManager(app.baseContext)
    var sessionTaskExecutor: SessionTaskExecutor = SessionTaskExecutor.getInstance(app)
    val account: Account? = AccountPreferencesFactory.accountsPreferences.getCurrentAccount()

    companion object {
        const val REPEAT_COUNT = 2
    }

    /** Current LiveKit credentials to be able to start or join the call. */
    var token: String? = null

    /** [activeSpeakers] - A flow that emits the list of active speakers updates. */
    var activeSpeakers: StateFlow<List<Participant>>? = null

    var participants: Flow<List<Participant>>? = null

    /**
     * [isVideoCallListScrollable] - A flow that emits the list of participants and the UI type.
     * Only used for managing the scrollable state of the list.
     */
    var isVideoCallListScrollable: Flow<Pair<List<Participant>, VideoCallUiType>>? = null

    val sessionEventListener = object : SessionManager.EventListener() {
        override fun onConferenceStateChanged(conference: Conference?) {
            // This acts only when local state is not IDLE, so a conference ending or going null
            // before this client connects does nothing.
            val isCallEnded = conference == null || !conference.isCallStarted()
            if (isCallEnded && isInCall()) {
                exit()
                clearData()
            }
        }
    }

    /**
     * exit ends the call for an owner and only leaves it otherwise.
     */
    val sessionObs = Observer<SessionTaskExecutor.Task> { result ->
        // Leave the call once task 3 or 11 finishes with result 1.
        if ((result.task == 3 || result.task == 11) &&
            result.result == 1
        ) {
            exit()
        }
    }

    /** [scopeReconnect] CoroutineScope for reconnections, running on the main dispatcher. */
    private var scopeReconnect = CoroutineScope(Job() + Dispatchers.Main)

    /** [stateFlow] State flow for the current LiveKit call ViewModel. */
    val stateFlow = MutableStateFlow(CallState.IDLE)

    /**
     * [state] LiveKit call state. Depending on the state, the client should resume the call or
     * close it.
     */
    var state: CallState
        get() = stateFlow.value
        set(value) {
            // Reaching CONNECTED cancels any pending reconnect work. The scope is never recreated,
            // so anything launched on it after this point does not run.
            if (value == CallState.CONNECTED) {
                scopeReconnect.cancel()
            }
            stateFlow.value = value
        }

    /** [isInCall] Figure out if the current user is in a LiveKit call. */
    fun isInCall(): Boolean = state != CallState.IDLE

    val audioHandler = AudioSwitchHandler(app)

    private val mutableVideoCallUiType = MutableStateFlow<VideoCallUiType>(VideoCallUiType.Grid)

    val videoCallUiType: StateFlow<VideoCallUiType> = mutableVideoCallUiType

    private val mutableError = MutableStateFlow<Throwable?>(null)

    val error: StateFlow<Throwable?> = mutableError

    var room: Room? = null

    /**
     * [prepareViewModel] Creates the LiveKit room and the flows of active speakers, participants
     * and list scroll state that depend on it.
     */
    fun prepareViewModel() {
        room = LiveKit.create(
            app,
            RoomOptions(true, true),
            LiveKitOverrides(audioHandler = audioHandler)
        )
        // When no room is available, the flows stay null and the call is exited instead.
        val localRoom = room ?: run {
            exit()
            return
        }
        activeSpeakers = localRoom::activeSpeakers.flow
        // The local participant first, then the remote ones sorted by their key.
        participants = localRoom::remoteParticipants.flow.mapNotNull { remoteParticipants ->
            listOf<Participant>(localRoom.localParticipant) +
                remoteParticipants.keys.sortedBy { it }.mapNotNull { remoteParticipants[it] }
        }
        // participants was assigned just above, so it is non-null here. The pair re-emits whenever
        // either the participant list or the UI type changes.
        isVideoCallListScrollable = combine(participants!!, videoCallUiType, ::Pair)
    }

    private val mutablePrimarySpeaker = MutableStateFlow<Participant?>(null)

    val primarySpeaker: StateFlow<Participant?> = mutablePrimarySpeaker

    private val mutableMicEnabled = MutableLiveData(true)

    val micEnabled: LiveData<Boolean> = mutableMicEnabled

    private val mutableCameraEnabled = MutableLiveData(true)

    val cameraEnabled = mutableCameraEnabled

    private val _audioDevice = MutableStateFlow<AudioDevice?>(null)

    val audioDevice: StateFlow<AudioDevice?> = _audioDevice

    private val _participantSharedScreen = MutableStateFlow<Participant?>(null)

    val participantSharedScreen: StateFlow<Participant?> =
        _participantSharedScreen.asStateFlow()

    var preFullScreenUiState: VideoCallUiType = VideoCallUiType.Grid

    internal var localScreencastTrack: LocalScreencastVideoTrack? = null

    internal val mutableScreencastEnabled = MutableStateFlow<Boolean?>(null)

    val screenShareEnabled = mutableScreencastEnabled

    /**
     * [initCallProvider] Initializes the call provider for the current ViewModel. It sets the call
     * provider to [CallProvider.LIVEKIT] in the [SessionManager]. This method should be called
     * before starting or joining a call. Also, it sets the call state to [CallState.CONNECTING].
     */
    fun initCallProvider() {
        // Marking the call started and moving to CONNECTING makes isInCall true. From then on, the
        // session listener tears the call down if the conference stops.
        sessionTaskExecutor.sessionManager.setCallStarted(true, CallProvider.LIVEKIT)
        state = CallState.CONNECTING
    }

    /**
     * [startOrJoinCall] Starts or joins a LiveKit call depending on the call action of
     * [callOptions].
     *
     */
    suspend fun startOrJoinCall(callOptions: LiveKitOptions?) = coroutineScope launch@{
        // Missing session code, options or action returns without setting a token or connecting,
        // and the state is left as initCallProvider set it.
        val sessionCode = getSessionCode() ?: return@launch
        val options = callOptions ?: return@launch
        val callInit = options.callAction ?: return@launch

        // Any server or credential failure gives a null token, and connectToRoom then returns
        // without connecting.
        token =
            when (callInit) {
                CallAction.ACTION_CREATE_CALL ->
                    startCall(sessionCode, options.mutedOnJoin)
                CallAction.ACTION_JOIN_CALL ->
                    joinCall(sessionCode)
                CallAction.ACTION_REJOIN_CALL ->
                    joinCall(sessionCode)
            }

        // This collector is a child of the surrounding coroutineScope, so startOrJoinCall does not
        // return until the room's event flow completes or the caller's scope is cancelled. It is
        // started before connectToRoom so that connection failures and disconnects during the join
        // reach it.
        launch latestNewsActivity@{
            val localRoom = room ?: return@latestNewsActivity
            val events = localRoom.events ?: return@latestNewsActivity
            events.events
                .collect { event ->
                    when (event) {
                        is RoomEvent.FailedToConnect -> {
                            mutableError.value = event.error
                            LogUtils.log(
                                this,
                                "LiveKit call error -> ${event.error.stackTraceToString()}"
                            )
                        }

                        is RoomEvent.Disconnected ->
                            state =
                                CallState.IDLE

                        is RoomEvent.TrackSubscribed -> {
                            // Any track subscription from a participant who has a screen share
                            // publication makes them the sharer, even when the subscribed track is
                            // their camera.
                            if (event.participant.getTrackPublication(Track.Source.SCREEN_SHARE) != null) {
                                // The UI type saved here is the one to return to when the screen
                                // share ends. A full-screen participant view is saved as Grid
                                // instead, so leaving the share never lands back on a single
                                // participant.
                                preFullScreenUiState =
                                    if (videoCallUiType.value is VideoCallUiType.FullScreenParticipant)
                                        VideoCallUiType.Grid
                                    else
                                        videoCallUiType.value

                                _participantSharedScreen.value = event.participant
                            }
                        }

                        is RoomEvent.TrackUnsubscribed -> {
                            // The shared screen is cleared only when the unsubscribing participant
                            // is the sharer and has no screen share publication left. Dropping a
                            // camera or mic track while still sharing keeps it.
                            if (event.participant == _participantSharedScreen.value &&
                                event.participant.getTrackPublication(Track.Source.SCREEN_SHARE) == null
                            )
                                _participantSharedScreen.value = null
                        }
                    }
                }
        }

        connectToRoom(options)
    }

    /**
     * [connectToRoom] It performs the basic functionality to connect to a LiveKit room. It uses a
     * token, returned by the LiveKit backend service, and a room URL.
     *
     * @param callOptions the options applied to the local participant once connected.
     */
    private suspend fun connectToRoom(callOptions: LiveKitOptions) {
        LogUtils.log(this, "Try to connect room, room state = ${room?.state}")
        // An already connected room is left as is, and the camera, mic and audio options are not
        // re-applied.
        if (room?.state == Room.State.CONNECTED) {
            return
        }

        try {
            val localToken = token ?: return
            room?.connect(url = liveKitUrl, token = localToken)
            val localParticipant = room?.localParticipant
            localParticipant?.setCameraEnabled(callOptions.isCameraEnabled)
            // This posts the camera state the participant reports after the request, not the
            // requested one. It is null when there is no room.
            mutableCameraEnabled.postValue(localParticipant?.isCameraEnabled())
            setMicStartState(callOptions)
            handlePrimarySpeaker(emptyList(), room)
            audioHandler.setAudioDeviceChangeListener { _, selectedAudioDevice ->
                _audioDevice.value = selectedAudioDevice
            }
        } catch (e: Throwable) {
            mutableError.value = e
            LogUtils.log(this, "LiveKit call error -> ${e.stackTraceToString()}")
        }
    }

    /**
     * [setMicStartState] It sets the mic state to start in the ViewModel's room.
     *
     * @param callOptions the options holding the initial mute state.
     */
    private fun setMicStartState(callOptions: LiveKitOptions) {
        setMicEnabled(!callOptions.muted)
    }

    /**
     * [startCall] Initializes a LiveKit call. This post method performs the LiveKit room creation
     * and start the content conference.
     *
     * @param sessionId the current session's id
     *
     * @return the LiveKit token to be able to connect to the room later on.
     */
    private suspend fun startCall(sessionId: String, mutedOnJoin: Boolean): String? {
        LogUtils.log(this, "Try to create and start call")
        val creationResponse =
            conferenceManager.createLiveKitVideoConference(sessionId, mutedOnJoin)
        if (creationResponse !is UiResponse.Success) return null

        // If the payload is not a LiveKitCredentialDto, this cast throws outside connectToRoom's
        // try block, so the exception reaches the caller of startOrJoinCall.
        val creationdata = creationResponse.data
        if (!isValidCredentials(creationdata)) return null

        // The conference is started only after creation returned complete credentials. If start
        // fails, no token is returned even though creation succeeded.
        val startResponse = conferenceManager.startLiveKitConference(sessionId)
        if (startResponse !is UiResponse.Success) return null

        return creationdata.token
    }

    /**
     * [joinCall] Joins to an already created LiveKit call. This post method doesn't create a
     * LiveKit room, instead it sends to join the call into the LiveKit room already created.
     *
     * @param sessionId the current session's id
     *
     * @return the LiveKit token to be able to connect to the room later on.
     */
    private suspend fun joinCall(sessionId: String): String? {
        LogUtils.log(this, "Try to join to the call")

        val joinResponse = conferenceManager.joinLiveKitConference(sessionId)
        if (joinResponse !is UiResponse.Success) return null

        val data = joinResponse.data
        if (!isValidCredentials(data)) return null

        return data.token
    }

    /**
     * [isValidCredentials] Checks when the LiveKit credentials are valid to make a call to LiveKit
     * servers.
     *
     * @param credentials the current LiveKit credentials obtained from the server. If it has the
     * correct token, conference id and participant id, it will be considered as valid.
     */

    private fun isValidCredentials(credentials: LiveKitCredentialDto): Boolean =
        credentials.token != null && credentials.conferenceId != null && credentials.participantId != null

    /**
     * [handlePrimarySpeaker] it handles the primary speaker. The first of [speakers] is used; if
     * there is none, the current primary speaker is kept, or else the local participant of [room].
     *
     * @param speakers [List] of the current speakers.
     * @param room the current room in the call, used for its local participant.
     */
    fun handlePrimarySpeaker(speakers: List<Participant>, room: Room?) {
        mutablePrimarySpeaker.value = if (speakers.isNotEmpty()) {
            speakers[0]
        } else {
            // Passing an empty list never clears the primary speaker. The current one is kept, and
            // the local participant is used only when none is set yet.
            mutablePrimarySpeaker.value ?: room?.localParticipant
        }
    }

    /**
     * It resets the active audio device (speaker, ear piece, wired headphones, etc..), to the new
     * selected device's type.
     *
     * @param type the new type to set to the active audio device
     */
    fun setActiveAudioDevice(type: DropDownAudioType.AudioTypes) {
        val selectedDevice = when (type) {
            DropDownAudioType.AudioTypes.BLUETOOTH -> {
                audioHandler.availableAudioDevices.filterIsInstance<AudioDevice.BluetoothHeadset>()
            }

            DropDownAudioType.AudioTypes.WIREDHEADSET -> {
                audioHandler.availableAudioDevices.filterIsInstance<AudioDevice.WiredHeadset>()
            }

            DropDownAudioType.AudioTypes.EARPIECE -> {
                audioHandler.availableAudioDevices.filterIsInstance<AudioDevice.Earpiece>()
            }

            DropDownAudioType.AudioTypes.SPEAKERPHONE -> {
                audioHandler.availableAudioDevices.filterIsInstance<AudioDevice.Speakerphone>()
            }
        }
        // The first available device of the requested kind is used. When there is none, the
        // selection and audioDevice are left unchanged.
        if (selectedDevice.isNotEmpty()) {
            audioHandler.selectDevice(selectedDevice[0])
            _audioDevice.value = selectedDevice[0]
        }
    }

    /**
     * It sets the current local participants mic state.
     *
     * @param enabled the new value for the mic.
     */
    fun setMicEnabled(enabled: Boolean) {
        viewModelScope.launch {
            room?.localParticipant?.setMicrophoneEnabled(enabled)
            // The posted value is the requested state, and it is posted even when there is no room
            // to apply it to.
            mutableMicEnabled.postValue(enabled)
        }
    }

    /**
     * It sets the current local participants video camera state.
     *
     * @param enabled the new value for the camera.
     */
    fun setCameraEnabled(enabled: Boolean) {
        viewModelScope.launch {
            room?.localParticipant?.setCameraEnabled(enabled)
            mutableCameraEnabled.postValue(enabled)
        }
    }

    fun startScreenCapture(mediaProjectionPermissionResultData: Intent) {
        // This requires prepareViewModel to have created the room. Otherwise it throws here,
        // before anything is launched.
        val localParticipant = room!!.localParticipant
        viewModelScope.launch {
            val screencastTrack = localParticipant.createScreencastTrack(
                mediaProjectionPermissionResultData = mediaProjectionPermissionResultData
            )
            // The track is published before capture starts, and localScreencastTrack and the
            // enabled flag are set only after capture has started.
            localParticipant.publishVideoTrack(track = screencastTrack)
            screencastTrack
                .startForegroundService(null, null)
            screencastTrack.startCapture()
            localScreencastTrack = screencastTrack
            mutableScreencastEnabled.value = screencastTrack.enabled
        }
    }

    fun stopScreenCapture() {
        viewModelScope.launch {
            localScreencastTrack?.let {
                it.stop()
                room!!.localParticipant.unpublishTrack(it)
                // This reads enabled from the stopped track before the reference is dropped. It
                // becomes false when there is no track.
                mutableScreencastEnabled.value = localScreencastTrack?.enabled ?: false
                localScreencastTrack = null
            }
        }
    }

    private fun getSessionCode(): String? =
        sessionTaskExecutor.sessionManager?.board?.serverId

    fun exit() {
        // A null isOwner counts as not the owner, so the call is only left and never ended for
        // everyone.
        if (isOwner == true) {
            LogUtils.log(this, "Try to end call")
            endCall()
        } else {
            LogUtils.log(this, "Try to leave call")
            leaveCall()
        }
    }

    private fun endCall() {
        viewModelScope.launch {
            // The local room is disconnected before the server conference is stopped. Without a
            // session code, the room is still left but the conference is not stopped.
            disconnect()
            val sessionid = getSessionCode() ?: return@launch
              conferenceManager.stopLiveKitConference(sessionid)
        }
    }

    private fun leaveCall() {
        viewModelScope.launch {
            disconnect()
        }
    }

    /**
     * [reconnect] It reconnects to the current room, used when a reconnection scenario is identified.
     *
     * @param callOptions the options used to connect again; nothing is connected when null.
     */
    private suspend fun reconnect(callOptions: LiveKitOptions?) {
        LogUtils.log(this, "Reconnect to room")
        // The primary speaker is cleared first because connectToRoom calls handlePrimarySpeaker
        // with an empty list, which would otherwise keep the speaker from the old room.
        mutablePrimarySpeaker.value = null
        room?.disconnect()
        room?.release()
        callOptions?.let { connectToRoom(it) }
    }

    /**
     * [disconnect] It disconnects the current room and resets the local state of the ViewModel variables for
     * the room.
     */
    fun disconnect() {
        // After the room leaves, the state is forced to IDLE and clearData runs even when the room
        // was already disconnected or null.
        if (room?.state != Room.State.DISCONNECTED) {
            try {
                room?.disconnect()
                room?.release()
            } catch (e: UninitializedPropertyAccessException) {
                // No need to disconnect if the room was never initialized.
                state = CallState.IDLE
                LogUtils.logException(e)
            }
        }
        state = CallState.IDLE
        clearData()
    }

    /**
     * This disconnects and releases the room, then clears the local state.
     */
    override fun onCleared() {
        super.onCleared()
        disconnect()
    }

    fun clearData() {
        // The call-started flag is reset only when the running logger belongs to LiveKit, so a
        // call from another provider is not marked ended.
        if (sessionTaskExecutor.sessionManager.sessionSpendTimeLogger?.callProvider == CallProvider.LIVEKIT) {
            sessionTaskExecutor.sessionManager.setCallStarted(false, CallProvider.LIVEKIT)
        }
        // Removing the listener and nulling room and the flows means prepareViewModel must run
        // again before the next call.
        sessionTaskExecutor.sessionManager.removeEventListener(sessionEventListener)
        scopeReconnect.cancel()
        mutableVideoCallUiType.value = VideoCallUiType.Grid
        room = null
        activeSpeakers = null
        participants = null
        isVideoCallListScrollable = null
        mutableError.value = null
        localScreencastTrack = null
        mutableScreencastEnabled.value = null
        mutablePrimarySpeaker.value = null
        _participantSharedScreen.value = null
    }

    /**
     * [videoCallUiType] Change the current type of User Interface.
     *
     * @param type the new type that the UI update will represent.
     */
    fun changeUiType(type: VideoCallUiType) {
        mutableVideoCallUiType.value = type
    }
}
