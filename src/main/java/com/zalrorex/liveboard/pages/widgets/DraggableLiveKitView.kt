/*
 * Hosts a floating, draggable video-call panel whose list of participants comes from setList and
 * whose four controller bars (speaker, grid, minimized bar, full screen) all report button taps
 * through onItemClick as ControllerType values. setCurrentUiState records the layout mode and
 * switches which bars and backgrounds are visible and whether dragging is allowed. Touches on the
 * drag overlay or panel root reach TouchHandler, which calls back into DragListener to move the
 * panel within this view's bounds. A countdown restarted on most taps fades the speaker-view bar
 * out, except while the more-UI menu is open. Two popup menus forward their selections to the
 * listener properties.
 */
package com.zalrorex.liveboard.pages.widgets

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.doOnLayout
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.ItemLivekitViewBinding
import com.zalrorex.liveboard.domain.data.CallParticipantItem
import com.zalrorex.liveboard.drawing.TouchHandler
import com.zalrorex.liveboard.pages.extensions.clickWithDebounce
import com.zalrorex.liveboard.services.conference.VideoCallUiType
import com.zalrorex.liveboard.util.dpToPixel
import com.zalrorex.liveboard.util.image.createParticipantDefaultIconRedesign
import com.zalrorex.liveboard.widget.redesign.dropdown.DropDownAudioType
import com.zalrorex.liveboard.widget.redesign.dropdown.DropDownVideoCallUiType
import com.twilio.audioswitch.AudioDevice
import com.xwray.groupie.GroupieAdapter
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant

/**
 * The touch listeners installed by enableDragListener return the drag handler's result and never
 * call performClick, which is the lint check suppressed here.
 */
@SuppressLint("ClickableViewAccessibility")
class DraggableLiveKitView @JvmOverloads constructor(
    context: Context, attr: AttributeSet? = null
) : ConstraintLayout(context, attr) {

    /**
     * Values passed to onItemClick to say which control was used; a single tap on the panel itself
     * reports CONTROLLER_VISIBILITY.
     */
    enum class ControllerType {
        CONTROLLER_VISIBILITY,
        END_CALL,
        MICROPHONE,
        CAMERA,
        FULL_SCREEN_HOST,
        SPEAKER,
        OPEN_UI_MORE_MENU,
        GRID, CHANGE_AUDIO_DEVICE
    }

    /**
     * Saved panel position restored by onLayout; 0 means unset, so both coordinates must be
     * nonzero for a restore and a saved coordinate of exactly 0 is never applied.
     */
    var resetX = 0f
    var resetY = 0f
    /**
     * Single callback for every controller button in all four bars and for taps on the panel.
     */
    var onItemClick: ((ControllerType) -> Unit)? = null
    var onVideoCallSelectedUiListener: ((VideoCallUiType) -> Unit)? = null
    var onAudioDeviceSelectedListener: ((DropDownAudioType.AudioTypes) -> Unit)? = null

    /**
     * Its content view keeps the selection listener set in init, and showAudioDevicesDropDown
     * rebuilds the window from that same content view, so the listener survives each rebuild.
     */
    var menuAudioDevice: PopupWindow = DropDownAudioType(context, null).setPopUpWindow()
    var menuMoreUi: PopupWindow = DropDownVideoCallUiType(context, null).setPopUpWindow()
    /**
     * Edge margin in pixels used by the initial placement and by the drag clamping.
     */
    private val videoViewPadding = dpToPixel(0f, context).toFloat()
    private val speakerAdapter = GroupieAdapter()
    /**
     * Assigned at the end of the init inflation block, so it is non-null for the rest of the
     * view's life; the safe calls elsewhere only guard that.
     */
    private var videoViewBinding: ItemLivekitViewBinding? = null
    /**
     * Gets motion events only through the touch listeners set by enableDragListener.
     */
    private val touchHandler = TouchHandler(context, DragListener())
    /**
     * This first instance is never started; it exists so updateTimer always has a countdown to
     * cancel, and every later instance runs 1500 ms.
     */
    private var timer: Timer = Timer(1000L, 100L)

    /**
     * Read by setList and onLayout to treat FullScreenParticipant specially; changed only through
     * setCurrentUiState or direct assignment.
     */
    var uiState: VideoCallUiType = VideoCallUiType.Grid

    init {
        // Inflated without a parent; the root is attached later by addView.
        with(ItemLivekitViewBinding.inflate(LayoutInflater.from(context))) {
            videoView.adapter = speakerAdapter

            /**
             * positioned at bottom-right.
             */
            doOnLayout {
                it.x = width - videoViewPadding - it.width
                it.y = height - videoViewPadding - it.height
                // Drag handling is switched on only after the first layout pass, so the clamping
                // in onMoveDrag works with real sizes.
                enableDragListener(true)
            }
            // Forwards at selection time, so a listener assigned to this view after construction
            // is still the one called.
            with(menuAudioDevice.contentView as DropDownAudioType) {
                this.onAudioDeviceSelectedListener = {
                    this@DraggableLiveKitView.onAudioDeviceSelectedListener?.invoke(it)
                }
            }
            // Choosing a layout mode first fades the speaker-view bar, then forwards the choice.
            with(menuMoreUi.contentView as DropDownVideoCallUiType) {
                this.onVideoCallSelectedUiType = {
                    hideGridControllers()
                    this@DraggableLiveKitView.onVideoCallSelectedUiListener?.invoke(it)
                }
            }

            // With no item animator, adapter updates from setList appear without change
            // animations.
            videoView.itemAnimator = null

            videoViewBinding = this
        }

        // These must run after videoViewBinding is assigned; each reads it with a safe call and
        // would bind nothing if it were still null.
        initSpeakerViewListeners()
        initGridViewListeners()
        initMinimizedViewListeners()
        initFullScreenListeners()
        addView(videoViewBinding!!.root)
        // Places the panel flush with the right edge and the margin above the bottom, e.g. parent
        // width 1080 and panel width 400 give x = 680.
        videoViewBinding?.root?.doOnLayout {
            it.x = width.toFloat() - it.width
            it.y = height - videoViewPadding - it.height
        }

    }

    /**
     * After measuring, pulls the panel back left or up when its right or bottom edge passes this
     * view's size, such as after a resize; left and top overflow are not corrected.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        videoViewBinding?.rootVideoView?.let { videoView ->
            val finishX = videoView.width.plus(videoView.x).toInt()
            val finishY = videoView.height.plus(videoView.y).toInt()

            if (finishX > width) {
                // Example: x 800 and width 400 give finishX 1200; with width 1080 the offset is
                // 120, so x becomes 680.
                val offSet = finishX - width
                videoView.x = videoView.x - offSet
            }

            if (finishY > height) {
                val offSet = finishY - height
                videoView.y = videoView.y - offSet
            }
        }
    }

    /**
     * Every button here except moreUi restarts the 1.5 s hide countdown, so the bar stays while
     * the user keeps tapping; opening the more menu leaves the running countdown alone, and
     * onFinish skips hiding while that menu shows.
     */
    private fun initSpeakerViewListeners() {
        videoViewBinding?.speakerViewControllers?.apply {

            endCall.clickWithDebounce(
                beforeClick = {
                    updateTimer()
                },
                onClick = {
                    onItemClick?.invoke(ControllerType.END_CALL)
                }
            )

            micToggle.clickWithDebounce(
                beforeClick = {
                    updateTimer()
                },
                onClick = {
                    onItemClick?.invoke(ControllerType.MICROPHONE)
                }
            )

            cameraToggle.clickWithDebounce(
                beforeClick = {
                    updateTimer()
                },
                onClick = {
                    onItemClick?.invoke(ControllerType.CAMERA)
                }
            )

            moreUi.clickWithDebounce(
                beforeClick = {},
                onClick = {
                    onItemClick?.invoke(ControllerType.OPEN_UI_MORE_MENU)
                }
            )
        }
    }

    /**
     * All six grid buttons restart the hide countdown; note that the countdown fades the
     * speaker-view bar, not this one.
     */
    private fun initGridViewListeners() {
        videoViewBinding?.gridViewControllers?.apply {

            endCall.clickWithDebounce(
                beforeClick = {
                    updateTimer()
                },
                onClick = {
                    onItemClick?.invoke(ControllerType.END_CALL)
                }
            )

            micToggle.clickWithDebounce(
                beforeClick = {
                    updateTimer()
                },
                onClick = {
                    onItemClick?.invoke(ControllerType.MICROPHONE)
                }
            )

            cameraToggle.clickWithDebounce(
                beforeClick = {
                    updateTimer()
                },
                onClick = {
                    onItemClick?.invoke(ControllerType.CAMERA)
                }
            )

            shareScreen.clickWithDebounce(
                beforeClick = {
                    updateTimer()
                },
                onClick = {
                    onItemClick?.invoke(ControllerType.FULL_SCREEN_HOST)
                }
            )

            moreUi.clickWithDebounce(
                beforeClick = {
                    updateTimer()
                },
                onClick = {
                    onItemClick?.invoke(ControllerType.OPEN_UI_MORE_MENU)
                }
            )

            moreAudioDevice.clickWithDebounce(
                beforeClick = {
                    updateTimer()
                },
                onClick = {
                    onItemClick?.invoke(ControllerType.CHANGE_AUDIO_DEVICE)
                }
            )
        }
    }

    /**
     * Same forwarding as the other bars; the minimized bar has no share-screen or audio-device
     * button.
     */
    private fun initMinimizedViewListeners() {
        videoViewBinding?.minimizedBarView?.apply {

            endCall.clickWithDebounce(
                beforeClick = {
                    updateTimer()
                },
                onClick = {
                    onItemClick?.invoke(ControllerType.END_CALL)
                }
            )

            micToggle.clickWithDebounce(
                beforeClick = {
                    updateTimer()
                },
                onClick = {
                    onItemClick?.invoke(ControllerType.MICROPHONE)
                }
            )

            cameraToggle.clickWithDebounce(
                beforeClick = {
                    updateTimer()
                },
                onClick = {
                    onItemClick?.invoke(ControllerType.CAMERA)
                }
            )

            moreUi.clickWithDebounce(
                beforeClick = {
                    updateTimer()
                },
                onClick = {
                    onItemClick?.invoke(ControllerType.OPEN_UI_MORE_MENU)
                }
            )
        }
    }

    /**
     * The full-screen bar only offers end call, microphone and camera.
     */
    private fun initFullScreenListeners() {
        videoViewBinding?.fullScreenControllers?.apply {

            endCall.clickWithDebounce(
                beforeClick = {
                    updateTimer()
                },
                onClick = {
                    onItemClick?.invoke(ControllerType.END_CALL)
                }
            )

            micToggle.clickWithDebounce(
                beforeClick = {
                    updateTimer()
                },
                onClick = {
                    onItemClick?.invoke(ControllerType.MICROPHONE)
                }
            )

            cameraToggle.clickWithDebounce(
                beforeClick = {
                    updateTimer()
                },
                onClick = {
                    onItemClick?.invoke(ControllerType.CAMERA)
                }
            )
        }
    }

    /**
     * Recomputes the list's maximum width on every call, because uiState may have changed since
     * the last update, then hands the new items to the adapter; returns the binding, or null if
     * none.
     */
    fun setList(items: List<CallParticipantItem>) = videoViewBinding?.also {
        /**
         * A full-screen participant lets the video list wrap its content,
         * every other mode caps its width at 348dp.
         */

        val constraint = ConstraintSet().apply {
            // Cloning copies the panel root's current constraints, so applying the set changes
            // only the list's maximum width.
            clone(it.rootVideoView)
            // FullScreenParticipant is tested with is because it is matched as a type, while the
            // other modes are matched as single values with ==.
            val maximumWidth = if (uiState is VideoCallUiType.FullScreenParticipant) {
                // full screen mode
                LayoutParams.WRAP_CONTENT
            } else {
                dpToPixel(348F, context)
            }
            constrainMaxWidth(
                it.videoView.id, maximumWidth
            )
        }
        constraint.applyTo(it.rootVideoView)

        // Replaces the adapter's groups with the given participant items.
        speakerAdapter.update(items)
    }

    /**
     * Moves the video view back to a saved position once both coordinates are set,
     * unless a participant is shown full screen.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // resetPositions zeroes both values after a restore, so the saved position is applied
        // once; while a participant is full screen the values are kept and restored on the first
        // layout after leaving that mode.
        if (resetX == 0f) {
            return
        }
        if (resetY == 0f) {
            return
        }
        if (uiState is VideoCallUiType.FullScreenParticipant) {
            return
        }
        resetPositions(resetX, resetY)
    }

    /**
     * All four bars are updated so whichever is visible shows the same microphone state.
     */
    fun changeMicState(muted: Boolean) = videoViewBinding?.also {
        it.speakerViewControllers.micToggle.isDefaultState = muted
        it.gridViewControllers.micToggle.isDefaultState = muted
        it.minimizedBarView.micToggle.isDefaultState = muted
        it.fullScreenControllers.micToggle.isDefaultState = muted
    }

    fun changeCameraState(muted: Boolean) = videoViewBinding?.also {

        // The speaker bar's enabled flag stands for all four, since enableCameraButton always sets
        // them together; while disabled, all four are disabled again and the muted state is not
        // applied.
        if (!it.speakerViewControllers.cameraToggle.isEnabled) {
            enableCameraButton(false)
            return@also
        }
        it.speakerViewControllers.cameraToggle.isDefaultState = muted
        it.gridViewControllers.cameraToggle.isDefaultState = muted
        it.minimizedBarView.cameraToggle.isDefaultState = muted
        it.fullScreenControllers.cameraToggle.isDefaultState = muted
    }

    fun enableCameraButton(isEnabled: Boolean) = videoViewBinding?.also {
        it.speakerViewControllers.cameraToggle.isEnabled = isEnabled
        it.gridViewControllers.cameraToggle.isEnabled = isEnabled
        it.minimizedBarView.cameraToggle.isEnabled = isEnabled
        it.fullScreenControllers.cameraToggle.isEnabled = isEnabled
    }

    /**
     * Fades the speaker-view bar over 400 ms, then sets it GONE and restores full opacity so a
     * later VISIBLE shows it fully opaque; used by the countdown, the layout menu and
     * setCurrentUiState.
     */
    fun hideGridControllers() = videoViewBinding?.also {
        it.speakerViewControllers.root.animate().alpha(0F).setDuration(400)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    it.speakerViewControllers.root.visibility = View.GONE
                    it.speakerViewControllers.root.alpha = 1.0F
                }
            }).start()
    }

    /**
     * The horizontal bar here is the grid bar.
     */
    private fun hideHorizontalControllers() = videoViewBinding?.also {
        it.gridViewControllers.root.visibility = View.GONE
    }

    private fun showHorizontalControllers() = videoViewBinding?.also {
        it.gridViewControllers.root.visibility = View.VISIBLE
    }

    /**
     * Only acts for speaker view; showing the bar also starts a fresh 1.5 s countdown to hide it
     * again.
     */
    fun showGridControllers(isSpeakerView: Boolean) = videoViewBinding?.apply {
        if (!isSpeakerView) {
            return@apply
        }
        speakerViewControllers.root.visibility = View.VISIBLE
        updateTimer()
    }

    private inner class Timer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(
            millisInFuture, countDownInterval
        ) {
        override fun onTick(p0: Long) {}

        /**
         * When the more-UI menu is open the bar is kept and no new countdown starts, so it stays
         * until the next tap restarts one.
         */
        override fun onFinish() {
            if (menuMoreUi.isShowing) {
                return
            }
            hideGridControllers()
        }
    }

    private fun updateTimer() {
        // Cancelling first stops the old countdown from firing onFinish, so each tap gives a full
        // new 1.5 s window.
        timer.cancel()
        timer = Timer(1500L, 100L)
        timer.start()
    }

    fun showAudioDevicesDropDown() = videoViewBinding?.also {
        // Rebuilt from the content view that holds the selection listener; always anchored at the
        // grid bar's audio-device button.
        menuAudioDevice = (menuAudioDevice.contentView as DropDownAudioType).setPopUpWindow()
        menuAudioDevice.overlapAnchor = true
        menuAudioDevice.showAsDropDown(it.gridViewControllers.moreAudioDevice, 0, 0)
    }

    private fun hideFullScreenViews() {
        videoViewBinding?.fullScreenBackground?.visibility = View.GONE
        videoViewBinding?.fullScreenControllers?.root?.visibility = View.GONE
    }

    private fun hideMinimizedBarView() = videoViewBinding?.also {
        it.minimizedBarView.root.visibility = View.GONE
    }

    private fun showFullScreenViews() {
        videoViewBinding?.fullScreenBackground?.visibility = View.VISIBLE
        videoViewBinding?.fullScreenControllers?.root?.visibility = View.VISIBLE
    }

    private fun showVideoView() {
        videoViewBinding?.videoView?.visibility = View.VISIBLE
    }

    private fun updateUsernameSuffixVisibility(participant: Participant?) =
        videoViewBinding?.also {
            // The owner suffix shows only for the local participant; a null or remote participant
            // hides it.
            if (participant is LocalParticipant) {
                it.minimizedBarView.ownerSuffix.visibility = View.VISIBLE
            } else {
                it.minimizedBarView.ownerSuffix.visibility = View.GONE
            }
        }

    /**
     * Shows the drag overlay, which lies over the video list, when [enable] is true and hides it otherwise.
     */

    fun disableRecyclersTouch(enable: Boolean) {
        // When visible, the overlay's touch listener feeds the drag handler, so touches there move
        // the panel instead of reaching the list.
        videoViewBinding?.dragger?.visibility = if (enable) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    fun shareButtonVisibility(isOwner: Boolean) = videoViewBinding?.also {
        // Only the owner sees the share-screen button in the grid bar.
        it.gridViewControllers.shareScreen.visibility = if (isOwner) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Hides the list and grid bar and shows the minimized bar; the speaker-view bar is left as it
     * is.
     */
    fun showMinimizedBarView() = videoViewBinding?.also {
        it.videoView.visibility = View.GONE
        hideHorizontalControllers()
        it.minimizedBarView.root.visibility = View.VISIBLE
    }

    fun showChangeUiTypeDropDown(currentUiType: VideoCallUiType) = videoViewBinding?.also {
        // Rebuilt from the content view that holds the selection listener before it is shown.
        menuMoreUi = (menuMoreUi.contentView as DropDownVideoCallUiType).setPopUpWindow()
        menuMoreUi.overlapAnchor = true
        menuMoreUi.showAsDropDown(
            when (currentUiType) {
                VideoCallUiType.Grid -> it.gridViewControllers.moreUi
                VideoCallUiType.Speaker -> it.speakerViewControllers.moreUi
                VideoCallUiType.Minimized -> it.minimizedBarView.moreUi
                is VideoCallUiType.FullScreenParticipant -> it.minimizedBarView.moreUi
                VideoCallUiType.FullScreenHost -> it.minimizedBarView.moreUi
            }, 0, 0
        )
    }

    fun changeActiveAudioDeviceIcon(selectedAudioDevice: AudioDevice?) {
        // A null device leaves the current icon unchanged.
        if (selectedAudioDevice == null) {
            return
        }

        val returnIcon = videoViewBinding?.gridViewControllers?.moreAudioDevice

        // Matches the exact runtime class; any other device class leaves the icon unchanged, and
        // only the grid bar's button is updated.
        when (selectedAudioDevice::class) {
            AudioDevice.BluetoothHeadset::class -> {
                returnIcon?.changeIcon(R.drawable.ic_bluetooth)
            }

            AudioDevice.WiredHeadset::class -> {
                returnIcon?.changeIcon(R.drawable.ic_wired_headset)
            }

            AudioDevice.Speakerphone::class -> {
                returnIcon?.changeIcon(R.drawable.ic_speaker)
            }

            /* Earpiece is shown with the speaker phone icon. */

            AudioDevice.Earpiece::class -> {
                returnIcon?.changeIcon(R.drawable.ic_speaker_phone)
            }
        }
    }

    fun changeCurrentUiStateControllerIcon(callUiType: VideoCallUiType) = videoViewBinding?.also {
        // Finds the menu entry whose name equals the mode's value; if none matches, no icon
        // changes. The full-screen bar has no more-UI button to update.
        val returnIcon = DropDownVideoCallUiType.videoCallTypes.find {
            it.name == callUiType.value
        }?.icon ?: return@also

        it.gridViewControllers.moreUi.changeIcon(returnIcon)
        it.speakerViewControllers.moreUi.changeIcon(returnIcon)
        it.minimizedBarView.moreUi.changeIcon(returnIcon)
    }

    fun setMinimizedData(participant: Participant?) = videoViewBinding?.also {
        // A null participant gives a null name, which is passed to both the avatar icon and the
        // name label.
        val name = participant?.name
        val nameInitial = createParticipantDefaultIconRedesign(context, name)
        it.minimizedBarView.avatarView.setAvatarImage(null, nameInitial)
        it.minimizedBarView.fullName.text = name

        updateUsernameSuffixVisibility(participant)
    }

    fun setCurrentSpeakerMicState(muted: Boolean) = videoViewBinding?.also {
        if (muted) {
            it.minimizedBarView.microphone.setImageResource(R.drawable.ic_mic_off)
        } else {
            it.minimizedBarView.microphone.setImageResource(R.drawable.ic_mic_on)
        }
    }

    fun updateScreenShareIcon(isTurnOn: Boolean) = videoViewBinding?.also {
        // Inverted: the button is in its default state when sharing is off.
        it.gridViewControllers.shareScreen.isDefaultState = !isTurnOn
    }

    /**
     * Stores the mode first so setList and onLayout see it, then shows and hides views for that
     * mode; exactly one branch runs for each of the five mode types.
     */
    fun setCurrentUiState(type: VideoCallUiType) {
        uiState = type

        if (type == VideoCallUiType.Speaker) {
            hideFullScreenViews()
            enableDragListener(true)
            hideHorizontalControllers()
            hideMinimizedBarView()
            showVideoView()
            return
        }

        // Grid and FullScreenHost fade the speaker-view bar and show the grid bar instead.
        if (type == VideoCallUiType.Grid || type == VideoCallUiType.FullScreenHost) {
            enableDragListener(true)
            hideFullScreenViews()
            hideGridControllers()
            hideMinimizedBarView()
            showHorizontalControllers()
            showVideoView()
            return
        }

        // Minimized hides only the full-screen views before switching to the minimized bar; the
        // speaker-view bar is not faded here.
        if (type == VideoCallUiType.Minimized) {
            hideFullScreenViews()
            enableDragListener(true)
            showMinimizedBarView()
            return
        }

        if (type is VideoCallUiType.FullScreenParticipant) {
            showFullScreenViews()
            // Dragging is switched off so the full-screen panel cannot be moved.
            enableDragListener(false)
            hideGridControllers()
            hideHorizontalControllers()
            hideMinimizedBarView()
            showVideoView()
            return
        }
    }

    /**
     * Each call replaces both touch listeners with ones that capture isEnable; when disabled they
     * return false, so events are not consumed and pass on.
     */
    private fun enableDragListener(isEnable: Boolean) {
        videoViewBinding?.dragger?.setOnTouchListener { _, motionEvent ->
            return@setOnTouchListener if (isEnable) {
                touchHandler.onTouchEvent(motionEvent)
            } else {
                false
            }
        }

        videoViewBinding?.rootVideoView?.setOnTouchListener { _, motionEvent ->
            return@setOnTouchListener if (isEnable) {
                touchHandler.onTouchEvent(motionEvent)
            } else {
                false
            }
        }
    }

    /**
     * Only moves and single taps have effects; start, finish and cancel do nothing.
     */
    private inner class DragListener : TouchHandler.DragListener {
        override fun onStartDrag(touchHandler: TouchHandler, initialX: Float, initialY: Float) {
        }

        override fun onMoveDrag(touchHandler: TouchHandler, currentX: Float, currentY: Float) {
            videoViewBinding?.rootVideoView?.apply {
                // Adds the raw finger movement since the last event to the current position, e.g.
                // x 100 with rawX 510 and prevRawX 500 gives 110.
                var finishX = x + touchHandler.rawX - touchHandler.prevRawX
                var finishY = y + touchHandler.rawY - touchHandler.prevRawY

                if (finishX < videoViewPadding) {
                    finishX = videoViewPadding
                } else if (finishX + width > (this@DraggableLiveKitView.width - videoViewPadding)) {
                    finishX =
                        (this@DraggableLiveKitView.width - videoViewPadding) - width
                }
                if (finishY < videoViewPadding) {
                    finishY = videoViewPadding
                } else if (finishY + height > (this@DraggableLiveKitView.height - videoViewPadding)) {
                    finishY =
                        (this@DraggableLiveKitView.height - videoViewPadding) - height
                }

                x = finishX
                y = finishY
            }
        }

        override fun onFinishDrag(
            touchHandler: TouchHandler,
            currentX: Float,
            currentY: Float
        ) {
        }

        override fun onCancelDrag() {}

        /**
         * A tap that is not a drag asks the host to toggle the controller bars.
         */
        override fun onSingleTapUp(touchHandler: TouchHandler, currentX: Float, currentY: Float) {
            onItemClick?.invoke(ControllerType.CONTROLLER_VISIBILITY)
        }
    }


    fun clearAdapter() {
        speakerAdapter.clear()
    }

    /**
     * Empties the adapter and detaches it from the list before the base detach runs.
     */
    override fun onDetachedFromWindow() {
        clearAdapter()
        videoViewBinding?.videoView?.adapter = null
        super.onDetachedFromWindow()
    }

    /**
     * Moves the panel to the saved coordinates and zeroes them, so onLayout restores the position
     * only once.
     */
    private fun resetPositions(saveX: Float, saveY: Float) = videoViewBinding?.also {
        it.rootVideoView.x = saveX
        it.rootVideoView.y = saveY
        resetX = 0f
        resetY = 0f
    }
}
