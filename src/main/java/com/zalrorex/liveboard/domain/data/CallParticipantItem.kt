/*
 * Binds one call participant to a Groupie cell, keeping the name, avatar, speaking outline,
 * microphone icon and video renderer in sync with the participant. bind creates a main-thread
 * coroutine scope whose collectors observe the participant's properties as flows, and unbind
 * cancels that scope and detaches the renderer, so binds and unbinds must alternate. One collector
 * moves the renderer onto the chosen video track, and another hides the renderer while that
 * publication is muted. boundVideoTrack records which track holds the renderer, so
 * setupVideoIfNeeded touches the renderer only when the track actually changes.
 */
package com.zalrorex.liveboard.domain.data

import android.content.Context
import android.view.View
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.xwray.groupie.Item
import com.xwray.groupie.viewbinding.BindableItem
import com.xwray.groupie.viewbinding.GroupieViewHolder
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.ItemLivekitGridBinding
import com.zalrorex.liveboard.services.conference.LiveKitCallViewModel
import com.zalrorex.liveboard.services.conference.VideoCallUiType
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.getColorFromAttribute
import com.zalrorex.liveboard.util.image.createParticipantDefaultIconRedesign
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.util.flow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

/**
 * Outlines the cell with a stroke of width 6 in the theme's live colour, and returns early if
 * there is no context.
 */
fun ItemLivekitGridBinding.showFocus() {
    val context = root.context ?: return
    root.strokeWidth = 6
    root.strokeColor = context.getColorFromAttribute(R.attr.colorLive)
}

/**
 * Undoes showFocus by setting zero stroke width and a transparent colour.
 */
fun ItemLivekitGridBinding.hideFocus() {
    val context = root.context ?: return
    root.strokeWidth = 0
    root.strokeColor = context.getColorFromAttribute(R.attr.colorTransparent)
}


class CallParticipantItem(
    internal val viewModel: LiveKitCallViewModel, internal val participant: Participant,
    private val viewType: VideoCallUiType = VideoCallUiType.Grid
) :
    BindableItem<ItemLivekitGridBinding>() {
    /**
     * The track that currently holds the renderer; setupVideoIfNeeded compares against it and
     * unbind detaches from it.
     */
    private var boundVideoTrack: VideoTrack? = null
    /**
     * Set up lazily on bind and set to null on unbind, so a rebind gets a fresh scope after the
     * old one is cancelled.
     */
    private var coroutineScope: CoroutineScope? = null

    /**
     * Content equality is participant equality; other is cast to CallParticipantItem unchecked.
     */
    override fun hasSameContentAs(other: Item<*>): Boolean = participant == (other as CallParticipantItem).participant

    /**
     * Identity needs matching participant sid and matching participantInfo sid and name, so a
     * changed name makes the row count as a different item.
     */
    override fun isSameAs(other: Item<*>): Boolean =
        participant.sid == (other as CallParticipantItem).participant.sid && participant.participantInfo?.sid == other.participant.participantInfo?.sid && participant.participantInfo?.name == other.participant.participantInfo?.name


    /**
     * The renderer is initialised through the room before any track is attached; if the room is
     * null, no initialisation happens.
     */
    override fun initializeViewBinding(view: View): ItemLivekitGridBinding {
        val viewBinding = ItemLivekitGridBinding.bind(view)
        try {
            viewModel.room?.initVideoRenderer(viewBinding.renderer)
        }catch (e: RuntimeException) {
            // Only a RuntimeException whose message contains this EGL failure text is logged and
            // clears view-model data; any other RuntimeException is caught and ignored.
            if (e.message != null && e.message!!.contains("Failed to create EGL context: 0x3000")){
                LogUtils.logException(e)
                viewModel.clearData()
            }

        }


        return viewBinding
    }

    /**
     * SupervisorJob keeps one failing collector from cancelling the others, and Dispatchers.Main
     * lets collectors write to views directly.
     */
    private fun ensureCoroutineScope() {
        if (coroutineScope == null) {
            coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        }
    }

    override fun bind(viewBinding: ItemLivekitGridBinding, position: Int) {

        ensureCoroutineScope()
        // On each participantInfo emission, updates the name, owner suffix and generated default
        // avatar; null info leaves the views unchanged.
        coroutineScope?.launch {
            participant::participantInfo.flow.collect { info ->

                info?.let {

                    viewBinding.fullName.text = info.name
                    viewModel.room?.localParticipant?.participantInfo?.let { localInfo ->
                        viewBinding.ownerSuffix.isVisible = localInfo.identity == info.identity
                    }
                    val drawable2 = createParticipantDefaultIconRedesign(viewBinding.root.context, info.name)
                    viewBinding.participantAvatar.setAvatarImage(null,drawable2)
                }
            }
        }

        coroutineScope?.launch {

            // Switches the outline on or off with every isSpeaking emission.
            participant::isSpeaking.flow.collect { isSpeaking ->
                if (isSpeaking) viewBinding.showFocus() else viewBinding.hideFocus()

            }
        }

        coroutineScope?.launch {
            participant::audioTracks.flow
                .transformLatest { audioTracks ->
                    val audioPublication = audioTracks.firstOrNull()?.first
                    emitAll(audioPublication?.let { it::muted.flow } ?: flowOf(true))
                }
                .collect { isAudioMuted ->
                    if (isAudioMuted) {
                        viewBinding.microphone.setImageResource(R.drawable.ic_mic_off)
                    } else {
                        viewBinding.microphone.setImageResource(R.drawable.ic_mic_on)
                    }
                }

        }


        // Prefer screen share, then camera, then the first available video track
        val videoPublicationFlow = participant::videoTracks.flow
            .map { videoTracks ->
                participant to videoTracks
            }
            .transformLatest { (participant, videoTracks) ->

                val screenSharePublication = participant.getTrackPublication(Track.Source.SCREEN_SHARE)
                val cameraPublication = participant.getTrackPublication(Track.Source.CAMERA)


                // For example, a participant with a camera but no screen share yields the camera
                // publication; the first entry in videoTracks is used only when neither source is
                // found.
                val videoTrackPublication = screenSharePublication ?: cameraPublication ?: videoTracks.firstOrNull()?.first
                emit(videoTrackPublication)
            }
        // videoPublicationFlow is collected here and again below, and each collector runs its own
        // copy of the map and transformLatest chain.
        coroutineScope?.launch {

            videoPublicationFlow
                .transformLatest { videoTrackPublication ->

                    if (videoTrackPublication != null) {
                        // Following the track property lets a track that arrives later still reach
                        // the renderer; a non-video or null track is passed on as null, which
                        // detaches the renderer.
                        emitAll(videoTrackPublication::track.flow)
                    } else {
                        emit(null)
                    }
                }
                .collectLatest { videoTrack ->

                    setupVideoIfNeeded(videoTrack as? VideoTrack, viewBinding)
                }
        }


        coroutineScope?.launch {

            videoPublicationFlow
                .transformLatest { publication ->

                    if (publication != null) {
                        // A missing publication counts as muted; isInvisible hides the renderer
                        // but keeps its layout space.
                        emitAll(publication::muted.flow)
                    } else {
                        emit(true)
                    }
                }
                .collectLatest { isMuted ->

                    viewBinding.renderer.isInvisible = isMuted
                }
        }

        // Attaches the camera track right away, before the launched collectors first run on Main;
        // the equality check in setupVideoIfNeeded prevents a double attach when the flow delivers
        // the same track.
        getVideoTrack()?.let { setupVideoIfNeeded(it, viewBinding) }
    }

    /**
     * Looks only at the camera source, unlike the flow, which prefers screen share; a non-video
     * track gives null.
     */
    private fun getVideoTrack(): VideoTrack? {

        val cameraPublication = participant.getTrackPublication(Track.Source.CAMERA)


        return cameraPublication?.track as? VideoTrack
    }

    /**
     * Moves the renderer from the previously bound track to [videoTrack] when it changed.
     */
    internal fun setupVideoIfNeeded(videoTrack: VideoTrack?, viewBinding: ItemLivekitGridBinding) {
        // For example, switching from camera to screen share detaches the renderer from the camera
        // and attaches it to the screen share, the same track again does nothing, and null only
        // detaches.
        if (boundVideoTrack != videoTrack) {
            boundVideoTrack?.removeRenderer(viewBinding.renderer)
            boundVideoTrack = videoTrack

            // Setup video if available
            videoTrack?.addRenderer(viewBinding.renderer)
        }
    }

    override fun unbind(viewHolder: GroupieViewHolder<ItemLivekitGridBinding>) {
        // Cancelling first stops collectors from reattaching a track after the renderer is
        // detached below; resetting boundVideoTrack makes the next bind attach again.
        coroutineScope?.cancel()
        coroutineScope = null
        super.unbind(viewHolder)
        boundVideoTrack?.removeRenderer(viewHolder.binding.renderer)
        boundVideoTrack = null
    }

    /**
     * Speaker and full-screen types get their own layouts, and every other type uses the grid
     * layout; all three are bound with ItemLivekitGridBinding.
     */
    override fun getLayout() = when (viewType) {
        VideoCallUiType.Speaker -> R.layout.item_livekit_speaker
        is VideoCallUiType.FullScreenParticipant -> R.layout.item_livekit_full_screen
        else -> R.layout.item_livekit_grid
    }
}
