/*
 * Hosts a LiveKit video call screen: it reads call options and an owner flag from the fragment
 * arguments, builds the view model through a factory, and turns clicks in DraggableLiveKitView
 * into view model actions. In the other direction, it collects view model flows and LiveData to
 * update the view. onCreate registers the session listener and observer. onViewCreated prepares
 * the view model on a fresh start, requests the microphone if needed, sets up the call provider
 * and every subscription, and only then starts or joins the call. Camera, microphone and
 * screen-capture consent go through activity result launchers. An IDLE call state or the
 * fragment's removal ends the call through viewModel.exit().
 */
package com.zalrorex.liveboard.pages.fragments

import android.app.Activity
import android.content.Context
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.FragmentLivekitBinding
import com.zalrorex.liveboard.domain.data.CallParticipantItem
import com.zalrorex.liveboard.domain.data.LiveKitOptions
import com.zalrorex.liveboard.pages.extensions.collect
import com.zalrorex.liveboard.pages.extensions.collectInLifecycle
import com.zalrorex.liveboard.pages.extensions.showNeverAskAgainDialog
import com.zalrorex.liveboard.pages.widgets.DraggableLiveKitView
import com.zalrorex.liveboard.pages.widgets.DraggableLiveKitView.ControllerType.*
import com.zalrorex.liveboard.services.analytics.MixpanelBoardTrack
import com.zalrorex.liveboard.services.conference.CallState
import com.zalrorex.liveboard.services.conference.LiveKitCallViewModel
import com.zalrorex.liveboard.services.conference.VideoCallUiType
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.showToast
import com.zalrorex.liveboard.util.viewModelByFactory
import com.zalrorex.liveboard.util.permission.hasPermission
import com.zalrorex.liveboard.widget.redesign.dropdown.DropDownAudioType
import com.zalrorex.liveboard.widget.redesign.dropdown.DropDownVideoCallUiType
import io.livekit.android.room.Room
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.util.flow
import java.util.Collections
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class LiveKitFragment : Fragment() {
    /**
     * Stays null until onCreateView runs, and the getter is nullable, so every use goes through a
     * safe call and does nothing without a view.
     */
    private var _binding: FragmentLivekitBinding? = null
    private val binding get() = _binding

    /**
     * Both stay null when the fragment has no arguments bundle; later reads fall back to false for
     * the owner flag.
     */
    private var callOptions: LiveKitOptions? = null
    private var isOwner: Boolean? = null
    /**
     * The factory reads ARG_IS_OWNER from the arguments itself instead of using the field;
     * getBoolean gives false for a missing key and null only when there are no arguments.
     */
    val viewModel: LiveKitCallViewModel by viewModelByFactory {
        val isOwner = arguments?.getBoolean(ARG_IS_OWNER)
        LogUtils.log(this, "Try to create viewModel, isOwner = $isOwner")
        LiveKitCallViewModel(
            requireActivity().application,
            resources.getString(R.string.live_kit_url),
            isOwner = isOwner
        )
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments, onCreate returns early: no session listener or observer is
        // registered, checkPermissions does nothing and startOrJoinCall receives null options.
        val arguments = arguments ?: return
        this.callOptions = arguments.getParcelable(ARG_CALL_OPTIONS)
        this.isOwner = arguments.getBoolean(ARG_IS_OWNER)
        // The fragment itself is passed as the owner for the session observer.
        viewModel.sessionTaskExecutor.sessionManager.addEventListener(viewModel.sessionEventListener)
        viewModel.sessionTaskExecutor.addObserver(this, viewModel.sessionObs)
        viewModel.isOwner = isOwner
    }

    /**
     * Launchers are registered as property initializers, so registration happens during
     * construction, before the fragment is created. A grant turns the microphone on directly
     * instead of toggling it; a denial shows the never-ask-again dialog.
     */
    private val micPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        LogUtils.log(this, "Microphone permission grant result, isGranted = $isGranted")
        if (isGranted) {
            viewModel.setMicEnabled(true)
        } else {
            showNeverAskAgainDialog(MICROPHONE_PERMISSION, isOwner ?: false)
        }
    }

    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        LogUtils.log(this, "Camera permission grant result, isGranted = $isGranted")
        if (isGranted) {
            viewModel.setCameraEnabled(true)
        } else {
            showNeverAskAgainDialog(CAMERA_PERMISSION, isOwner ?: false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated with attachToRoot false because the fragment manager adds the returned root to
        // the container.
        val binding = FragmentLivekitBinding.inflate(inflater, container, false)
        _binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A recreated view skips preparation, so the view model keeps the state it already has.
        if (savedInstanceState == null) {
            viewModel.prepareViewModel()
        }
        // The init calls below read viewModel.room and participants once, when they run; if room
        // is null here, initUiState exits the call and initCallState skips its room-state
        // subscription.
        checkPermissions()
        viewModel.initCallProvider()
        handlePrimarySpeaker()
        initControllers()
        initCameraOption()
        initMicrophoneOption()
        initUiState()
        initFullScreen()
        initCallState()
        initAudioDeviceState()

        // On a fresh start the call is started and the icons are seeded from the options: the mic
        // icon gets the muted flag and the camera icon gets the enabled flag. Null options give
        // false for both.
        if (savedInstanceState == null) {
            startOrJoinCall()
            binding?.liveKitView?.changeMicState((callOptions?.muted == true))
            binding?.liveKitView?.changeCameraState((callOptions?.isCameraEnabled == true))
        }
    }

    /**
     * Only the microphone is requested up front, and only when options exist and say not muted;
     * the camera is requested only when its button is clicked.
     */
    private fun checkPermissions() {
        if (callOptions != null && callOptions?.muted == false && !hasPermission(MICROPHONE_PERMISSION)) {
            micPermissionLauncher.launch(MICROPHONE_PERMISSION)
        }
    }

    private fun handlePrimarySpeaker() {
        // A null activeSpeakers flow means no subscription at all; emissions are handled only
        // while the view is at least RESUMED.
        viewModel.activeSpeakers?.let {
            it.collectInLifecycle(viewLifecycleOwner, Lifecycle.State.RESUMED) { speaker ->
                viewModel.handlePrimarySpeaker(speaker, viewModel.room)
            }
        }
    }

    private fun startOrJoinCall() {
        // Runs in the view lifecycle scope, so the suspending call is cancelled if the view is
        // destroyed before it returns.
        viewLifecycleOwner.lifecycleScope.launch { viewModel.startOrJoinCall(callOptions) }
    }

    /**
     * Returns the binding from apply, or null with no effect when there is no view.
     */
    private fun initControllers(): FragmentLivekitBinding? =
        binding?.apply {
            liveKitView.onItemClick = (object : (DraggableLiveKitView.ControllerType) -> Unit {
                override fun invoke(clickedViewTag: DraggableLiveKitView.ControllerType) {
                    val uiLiveKit = viewModel.videoCallUiType.value
                    LogUtils.log(this@apply, "Click on controller -> $clickedViewTag, LiveKit uiState = $uiLiveKit ")

                    when (clickedViewTag) {
                        // The grid controllers are told whether the current layout is the Speaker
                        // layout.
                        CONTROLLER_VISIBILITY -> {
                            val isSpeakerUi = uiLiveKit == VideoCallUiType.Speaker
                            liveKitView.showGridControllers(isSpeakerUi)
                        }
                        END_CALL -> {
                            viewModel.exit()
                        }
                        CAMERA -> {
                            LogUtils.logVideoCallNeededPermissions(this@LiveKitFragment)
                            // Without permission the request is launched and the result callback
                            // switches the camera on; with permission the current LiveData value
                            // is inverted, and null counts as off.
                            if (!hasPermission(CAMERA_PERMISSION)) {
                                cameraPermissionLauncher.launch(CAMERA_PERMISSION)
                            } else {
                                val isEnabled = viewModel.cameraEnabled.value == true
                                viewModel.setCameraEnabled(!isEnabled)
                            }
                        }
                        MICROPHONE -> {
                            LogUtils.logVideoCallNeededPermissions(this@LiveKitFragment)
                            // Same flow as the camera: either request the permission or toggle the
                            // current value, with null treated as off.
                            if (!hasPermission(MICROPHONE_PERMISSION)) {
                                micPermissionLauncher.launch(MICROPHONE_PERMISSION)
                            } else {
                                val isEnabled = viewModel.micEnabled.value == true
                                viewModel.setMicEnabled(!isEnabled)
                            }
                        }
                        SPEAKER -> {
                            viewModel.changeUiType(VideoCallUiType.Speaker)
                        }
                        FULL_SCREEN_HOST -> {
                            // A null screen-share value counts as off. Starting only asks for
                            // projection consent; capture begins in screenCaptureLauncher after
                            // the user accepts.
                            val isEnabled = viewModel.screenShareEnabled.value == true
                            if (isEnabled) {
                                MixpanelBoardTrack.logScreenShareDisableClick()
                                viewModel.stopScreenCapture()
                            } else {
                                MixpanelBoardTrack.logScreenShareEnableClick()
                                requestMediaProjection()
                            }
                        }
                        CHANGE_AUDIO_DEVICE -> {
                            // The device list is refreshed before the dropdown opens, so it shows
                            // the handler's current devices and selection.
                            showAudioDevices()
                            liveKitView.showAudioDevicesDropDown()
                        }
                        OPEN_UI_MORE_MENU -> {
                            // The current layout is read once and passed to both the menu content
                            // and the dropdown, so they agree.
                            val videoCallUiType = viewModel.videoCallUiType.value
                            showUiMoreMenu(videoCallUiType)
                            liveKitView.showChangeUiTypeDropDown(videoCallUiType)
                        }
                        GRID -> viewModel.changeUiType(VideoCallUiType.Grid)
                    }
                }
            })
            liveKitView.onAudioDeviceSelectedListener = object : (DropDownAudioType.AudioTypes) -> Unit {
                override fun invoke(audioType: DropDownAudioType.AudioTypes) {
                    LogUtils.log(this@apply, "Set active audio type - ${audioType.value}")
                    viewModel.setActiveAudioDevice(audioType)
                    liveKitView.menuAudioDevice.dismiss()
                }
            }
            liveKitView.onVideoCallSelectedUiListener = object : (VideoCallUiType) -> Unit {
                override fun invoke(selectedVideoCallUiType: VideoCallUiType) {
                    val hasCamera = viewModel.cameraEnabled.value == true
                    // Entering Minimized with the camera on stores rootVideoView's position as the
                    // reset coordinates and shows a reminder toast. If rootVideoView is not found,
                    // the listener returns before changing the layout and the menu stays open.
                    if (selectedVideoCallUiType == VideoCallUiType.Minimized && hasCamera) {
                        val rootVideoView = binding?.liveKitView?.findViewById<ConstraintLayout>(R.id.rootVideoView) ?: return
                        binding?.liveKitView?.resetX = rootVideoView.x
                        binding?.liveKitView?.resetY = rootVideoView.y
                        showToast(R.string.camera_is_still_on)
                    }
                    viewModel.changeUiType(selectedVideoCallUiType)
                    liveKitView.menuMoreUi.dismiss()
                }
            }
            // A null owner flag hides the share button as for a non-owner.
            liveKitView.shareButtonVisibility(isOwner ?: false)
        }

    private fun initUiState(): FragmentLivekitBinding? =
        binding?.apply {
            // The layout and mic flows are collected from CREATED on; the speaker/participant
            // combination below waits for RESUMED.
            val lifecycle = Lifecycle.State.CREATED
            viewModel.videoCallUiType.collectInLifecycle(viewLifecycleOwner, lifecycle) { uiLiveKit ->
                LogUtils.log(this, "Active video call ui stated changed to ${uiLiveKit.value}")
                // Each layout change first checks the room; with no room, the call is exited and
                // nothing is drawn.
                if (viewModel.room == null) {
                    viewModel.exit()
                    return@collectInLifecycle
                }

                liveKitView.changeCurrentUiStateControllerIcon(uiLiveKit)
                liveKitView.setCurrentUiState(uiLiveKit)

                when (uiLiveKit) {
                    // Speaker and Minimized skip drawing while primarySpeaker is null.
                    VideoCallUiType.Speaker -> setSpeakerViewData(viewModel.primarySpeaker.value ?: return@collectInLifecycle)
                    VideoCallUiType.Grid -> {
                        // Grid suspends for the first participant list (empty if the flow is null)
                        // and passes no speaker, so no reordering happens.
                        val participants = viewModel.participants?.first() ?: emptyList()
                        setCollapsedData(participants, null)
                    }
                    VideoCallUiType.Minimized -> {
                        liveKitView.setMinimizedData(viewModel.primarySpeaker.value ?: return@collectInLifecycle)
                        liveKitView.showMinimizedBarView()
                    }
                    is VideoCallUiType.FullScreenParticipant -> {
                        val participantItem = CallParticipantItem(
                            viewType = uiLiveKit,
                            viewModel = viewModel,
                            participant = uiLiveKit.participant
                        )

                        // Full-screen shows exactly one item, built for the participant carried by
                        // the layout value.
                        liveKitView.setList(listOf(participantItem))
                        val cameraEnabled = viewModel.cameraEnabled.value == true
                        if (cameraEnabled) {
                            showToast(R.string.camera_is_still_on)
                        }
                    }
                    is VideoCallUiType.FullScreenHost -> {
                        //Nothing needs to initiate
                        return@collectInLifecycle
                    }
                }
            }
            // Follows the current primary speaker, then its audio track list, then the muted flag
            // of the first element of the first pair. It emits true when there is no speaker or no
            // track, and setCurrentSpeakerMicState receives that value unchanged.
            val isMicOnFlow = viewModel.primarySpeaker.flatMapLatest { speaker ->
                if (speaker != null) {
                    speaker::audioTracks.flow.flatMapLatest { list ->
                        list.firstOrNull()?.first?.let { it::muted.flow } ?: flowOf(true)
                    }
                } else {
                    flowOf(true)
                }
            }
            isMicOnFlow.collectInLifecycle(viewLifecycleOwner, lifecycle) { isMicOn ->
                liveKitView.setCurrentSpeakerMicState(isMicOn)
            }

            val room1 = viewModel.room
            val participants1 = viewModel.participants

            // A missing room or participant flow at setup exits the call and skips the combined
            // subscription, so the checkNotNull below cannot fail.
            if (room1 == null || participants1 == null) {
                LogUtils.log(
                    this@apply,
                    "Call room is null = ${viewModel.room == null}, participants are null = ${viewModel.participants == null}"
                )
                viewModel.exit()
                return@apply
            }
            // combine emits a pair only after both flows have emitted once, then again whenever
            // either changes.
            val flow = viewModel.primarySpeaker.combine(checkNotNull(viewModel.participants), ::Pair)
            flow.collectInLifecycle(viewLifecycleOwner, Lifecycle.State.RESUMED) { pair ->
                val primarySpeaker = pair.first
                val participants = pair.second

                if (viewModel.room == null) {
                    viewModel.exit()
                    return@collectInLifecycle
                }
                liveKitView.setMinimizedData(primarySpeaker)
                // Grid and FullScreenHost redraw the grid with the speaker moved forward, and
                // FullScreenParticipant retargets full-screen to the new speaker; that change
                // reaches the layout collector above. Speaker and Minimized fall into the last
                // branch and show the speaker view.
                when (viewModel.videoCallUiType.value) {
                    VideoCallUiType.Grid, VideoCallUiType.FullScreenHost -> {
                        setCollapsedData(participants, primarySpeaker)
                    }
                    is VideoCallUiType.FullScreenParticipant -> {
                        if (primarySpeaker != null) {
                            viewModel.changeUiType(
                                VideoCallUiType.FullScreenParticipant(primarySpeaker)
                            )
                        }
                    }
                    else -> {
                        if (primarySpeaker != null) {
                            setSpeakerViewData(primarySpeaker)
                        }
                    }
                }
            }
        }

    private fun initCameraOption(): FragmentLivekitBinding? =
        binding?.apply {
            // Observed with the view lifecycle owner, so the observer is dropped when the view is
            // destroyed.
            viewModel.cameraEnabled.observe(viewLifecycleOwner) {
                liveKitView.changeCameraState(it)
            }
        }

    private fun initMicrophoneOption(): FragmentLivekitBinding? =
        binding?.apply {
            viewModel.micEnabled.observe(viewLifecycleOwner) {
                liveKitView.changeMicState(it)
            }
        }

    /**
     * Reorders the given list in place when it starts with the local participant and the speaker
     * is remote. For example, [local, A, B, C] with speaker C gives first remote index 1 and
     * speaker index 3, and the swap yields [local, C, B, A]. A speaker that is already the first
     * remote is swapped with itself.
     */
    private fun setCollapsedData(participants: List<Participant>, speaker: Participant?): FragmentLivekitBinding? = binding?.apply {
        if (speaker != null && participants.size > 1) {
            val isAnyRemoteParticipant = participants[0] is LocalParticipant && speaker !is LocalParticipant
            if (isAnyRemoteParticipant) {
                // Put the speaker in the place of the first remote participant
                val constantRemoteProductParticipantIndex =
                    participants.indexOfFirst { it is RemoteParticipant }
                val speakerIndex = participants.indexOf(speaker)
                // If either index is missing, the method returns before setList, so the view keeps
                // its previous items.
                if (constantRemoteProductParticipantIndex == -1 || speakerIndex == -1) {
                    return@apply
                }
                Collections.swap(
                    participants,
                    constantRemoteProductParticipantIndex,
                    speakerIndex
                )
            }
        }

        // Every participant is rendered with the Grid item type, whatever the current layout is.
        val convertedRows = participants.map { CallParticipantItem(viewModel, it, VideoCallUiType.Grid) }
        liveKitView.setList(items = convertedRows)
    }

    private fun initFullScreen() {
        // A participant sharing their screen moves the layout to full-screen on them, after
        // storing rootVideoView's position as the reset point; null restores the layout saved
        // before full-screen. A missing rootVideoView skips the switch.
        viewModel.participantSharedScreen.collectInLifecycle(viewLifecycleOwner, Lifecycle.State.CREATED) { participant ->
            if (participant != null) {
                val rootVideoView = binding?.liveKitView?.findViewById<ConstraintLayout>(R.id.rootVideoView) ?: return@collectInLifecycle
                binding?.liveKitView?.resetX = rootVideoView.x
                binding?.liveKitView?.resetY = rootVideoView.y
                viewModel.changeUiType(VideoCallUiType.FullScreenParticipant(participant))
            } else {
                //full screen closed
                viewModel.changeUiType(viewModel.preFullScreenUiState)
            }
        }
        // Null values are ignored; while sharing, the camera button is disabled and the share icon
        // reflects the active state.
        viewModel.screenShareEnabled.collect(viewLifecycleOwner) { isScreenShareEnabled ->
            isScreenShareEnabled?.let {
                binding?.liveKitView?.updateScreenShareIcon(isScreenShareEnabled)
                binding?.liveKitView?.enableCameraButton(!isScreenShareEnabled)
            }
        }
    }

    private fun setSpeakerViewData(participant: Participant): FragmentLivekitBinding? =
        binding?.apply {
            val speaker = CallParticipantItem(viewModel, participant, VideoCallUiType.Speaker)
            liveKitView.setList(listOf(speaker))
        }

    private fun initCallState() {
        // Collected in the view lifecycle scope without a state gate, so it runs until the view is
        // destroyed. IDLE clears the list, exits the call and pops this screen.
        viewModel.stateFlow.onEach { callState ->
            if (callState == CallState.IDLE) {
                binding?.liveKitView?.clearAdapter()
                viewModel.exit()
                // popBackStack is skipped after state is saved, because the fragment manager
                // rejects such transactions then.
                if (!parentFragmentManager.isStateSaved) {
                    parentFragmentManager.popBackStack()
                }
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // Without a room, the connected-state handling below is never set up.
        val room = viewModel.room ?: return
        room::state.flow.collectInLifecycle(viewLifecycleOwner, Lifecycle.State.RESUMED) {
            if (it == Room.State.CONNECTED) {
                binding?.liveKitView?.visibility = View.VISIBLE
                // With no selected audio device, the callback returns here after showing the view,
                // so the icon is not updated and the state is not set to CONNECTED.
                val selectedAudioType = viewModel.audioHandler.selectedAudioDevice ?: return@collectInLifecycle
                binding?.liveKitView?.changeActiveAudioDeviceIcon(selectedAudioType)
                viewModel.state = CallState.CONNECTED
            }
        }
    }

    private fun initAudioDeviceState() {
        // Every change of audio device refreshes the dropdown contents and the active device icon.
        viewModel.audioDevice.collectInLifecycle(viewLifecycleOwner, Lifecycle.State.RESUMED) { audioDevice ->
            showAudioDevices()
            binding?.liveKitView?.changeActiveAudioDeviceIcon(audioDevice)
        }
        // A null flow leaves list touch handling as it is.
        val scrollableFlow = viewModel.isVideoCallListScrollable ?: return
        scrollableFlow.collectInLifecycle(viewLifecycleOwner, Lifecycle.State.CREATED) { scrollableInfo ->
            val participants = scrollableInfo.first
            val videoCallUiType = scrollableInfo.second

            // Touch is disabled in the Speaker layout and for fewer than 4 participants. For
            // example, a grid of 3 is disabled and a grid of 4 is enabled.
            if (videoCallUiType == VideoCallUiType.Speaker) {
                binding?.liveKitView?.disableRecyclersTouch(true)
            } else if (participants.size < 4) {
                binding?.liveKitView?.disableRecyclersTouch(true)
            } else {
                binding?.liveKitView?.disableRecyclersTouch(false)
            }
        }
    }

    private fun showAudioDevices(): FragmentLivekitBinding? =
        binding?.apply {
            (liveKitView.menuAudioDevice.contentView as DropDownAudioType)
                .showExistingDevices(
                    activeAudioDevices = viewModel.audioHandler.availableAudioDevices,
                    activeDevice = viewModel.audioHandler.selectedAudioDevice
                )
        }

    private fun showUiMoreMenu(currentVideoCallUiType: VideoCallUiType): FragmentLivekitBinding? =
        binding?.apply {
            (liveKitView.menuMoreUi.contentView as DropDownVideoCallUiType)
                .showMoreUiTypes(currentVideoCallUiType)
        }

    private fun requestMediaProjection() {
        LogUtils.log(this, "requestMediaProjection")
        // Asks the platform projection service for its consent intent and hands it to the result
        // launcher.
        val mediaProjectionManager =
            requireActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

        screenCaptureLauncher.launch(mediaProjectionManager.createScreenCaptureIntent())
    }

    private val screenCaptureLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        LogUtils.log(this, "Screen capture launch result, result =  $result")
        // Capture starts only when the user accepts and the result carries data; any other result
        // is only logged.
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            viewModel.startScreenCapture(result.data!!)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // isRemoving is true only when the fragment is being removed, so a configuration change
        // keeps the call running.
        if (isRemoving) {
            viewModel.exit()
        }
    }

    /**
     * newInstance attaches no arguments bundle, and onCreate returns early when there is none; the
     * ARG keys name the bundle entries read in onCreate and by the view model factory.
     */
    companion object {
        const val MICROPHONE_PERMISSION = android.Manifest.permission.RECORD_AUDIO
        const val CAMERA_PERMISSION = android.Manifest.permission.CAMERA
        fun newInstance(): LiveKitFragment {
            return LiveKitFragment()
        }

        const val ARG_CALL_OPTIONS = "arg.call_options"
        const val ARG_IS_OWNER = "arg.owner"
    }
}
