/*
 * Drives the call banner on a board: it binds to a view already in the fragment layout, expands or
 * collapses it on request, and fills it with text and an avatar for the board owner's call.
 * setBoardFragment fetches the activity-scoped BoardViewModel and watches the participant list,
 * while onAddView and onRemoveView set and clear the binding, and every other method does nothing
 * while that binding is null. show() must run after setBoardFragment, because once a binding
 * exists it reads the lateinit view model. Both show() and the participant observer find the owner
 * by matching participant id against board.ownerId and pass it to setCallHost, which picks host or
 * guest wording from isOwner().
 */
package com.zalrorex.liveboard.pages.screens

import android.app.Application
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.ScreenCallNotificationBinding
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.domain.data.getProviderName
import com.zalrorex.liveboard.pages.extensions.ellipsize
import com.zalrorex.liveboard.pages.fragments.BoardFragment
import com.zalrorex.liveboard.persistence.room.entity.ParticipantEntity
import com.zalrorex.liveboard.services.MixpanelService
import com.zalrorex.liveboard.util.LogUtils
import com.zalrorex.liveboard.util.dpToFloatPixel
import com.zalrorex.liveboard.util.getColorFromAttribute
import com.zalrorex.liveboard.util.image.createParticipantDefaultIcon
import com.zalrorex.liveboard.viewmodel.BoardViewModel

class CallNotificationScreen : BoardScreen() {

    /**
     * Set only between onAddView and onRemoveView; while it is null, show, hide and setCallHost
     * return null without touching any view.
     */
    private var binding: ScreenCallNotificationBinding? = null

    /**
     * Read at click time by the join button's handler, so a caller can replace it at any point
     * without rebinding the view.
     */
    var joinCallClickListener: View.OnClickListener? = null

    private lateinit var boardViewModel: BoardViewModel

    override fun setBoardFragment(fragment: BoardFragment) {
        super.setBoardFragment(fragment)
        // Requested from the activity rather than the fragment, so this is the same BoardViewModel
        // instance other holders in that activity receive.
        boardViewModel = ViewModelProvider(fragment.requireActivity()).get(BoardViewModel::class.java)

        // Bound to the fragment's view lifecycle, so the fragment view must exist when this runs;
        // updates refresh the banner only while it is expanded, and an owner missing from the list
        // leaves the banner as it was.
        boardViewModel.participantsLiveData.observe(fragment.viewLifecycleOwner) { participants ->
            val binding = binding ?: return@observe
            if (binding.root.isExpanded()) {
                val ownerId = boardViewModel.board.ownerId
                val owner: ParticipantEntity = participants
                    .firstOrNull { it.id == ownerId } ?: return@observe
                this.setCallHost(owner)
            }
        }
    }

    override fun onAddView(fragment: BoardFragment) {
        binding = ScreenCallNotificationBinding.bind(
            fragment.requireView().findViewById(R.id.call_notification)
        )
        binding?.let { binding ->
            binding.root.setAnimationDuration(200L)
            // This return leaves onAddView itself, so without a context neither the elevation nor
            // the join listener is set, though the animation duration already is.
            val context = fragment.context ?: return
            val elevation = 5f.dpToFloatPixel(context)
            binding.root.elevation = elevation

            binding.joinButton.setOnClickListener {
                joinCallClickListener?.onClick(it)
            }
        }
    }

    override fun onRemoveView() {
        binding = null
    }

    fun show(): ScreenCallNotificationBinding? {
        return binding?.let { binding ->
            val ownerId = boardViewModel.board.ownerId
            // Before the first participant list arrives, value is null and the banner expands
            // without any host details being filled in.
            val owner = boardViewModel.participantsLiveData.value?.firstOrNull { it.id == ownerId }
            if (owner != null) {
                this.setCallHost(owner)
            }
            binding.root.expand()
            binding
        }
    }

    fun hide(): ScreenCallNotificationBinding? {
        return binding?.let { binding ->
            binding.root.collapse()
            binding
        }
    }

    private fun setCallHost(
        host: ParticipantEntity
    ): ScreenCallNotificationBinding? {
        return binding?.let { binding ->
            val appContext = binding.root.context.applicationContext as Application
            val res = binding.root.resources

            // With no active conference the title, button and avatar keep whatever they showed
            // before.
            val session = SessionTaskExecutor.getInstance(appContext).sessionManager.conference
                ?: return binding
            val serverId = boardViewModel.board.serverId
            val currentCallType = session.provider
            LogUtils.log(
                "Call type of ${currentCallType?.name} for isOwner = ${boardViewModel.isOwner()}",
                CallNotificationScreen::class
            )

            // For the owner the banner turns into a rejoin prompt with no avatar, and the early
            // return skips the host name and avatar steps below.
            if (boardViewModel.isOwner()) {
                MixpanelService.logEvent("Call Rejoin Notification Displayed") {
                    addParam("sessionId", serverId)
                    session.provider?.let { provider ->
                        addParam("callProvider", getProviderName(provider))
                    }
                }

                binding.avatar.visibility = View.GONE
                binding.joinButton.setText(R.string.rejoin_call)
                binding.title.setText(
                    res.getString(R.string.incoming_call_title_video_for_host)
                )
                return binding
            } else {
                MixpanelService.logEvent("Call Notification Displayed") {
                    addParam("sessionId", serverId)
                    session.provider?.let { provider ->
                        addParam("callProvider", getProviderName(provider))
                    }
                }
            }
            // Shortened with ellipsize(16) before going into the template; a null name stays null.
            val ellipsizedHostName = host.name?.ellipsize(16)

            val messageTemplate = res.getString(
                R.string.incoming_call_title_video, ellipsizedHostName
            )
            binding.title.setText(
                SpannableString.valueOf(messageTemplate).apply {
                    // Colours characters from 0 up to the shortened name's length, so the
                    // highlight falls on the name only when the template starts with it; a null
                    // name gives a 0 to 0 range.
                    setSpan(
                        ForegroundColorSpan(
                            binding.root.context.getColorFromAttribute(R.attr.colorPrimary100)
                        ),
                        0,
                        ellipsizedHostName?.length ?: 0,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            )

            setAvatar(appContext, host)

            binding
        }
    }

    private fun setAvatar(
        application: Application,
        host: ParticipantEntity
    ): ScreenCallNotificationBinding? {
        return binding?.let { binding ->
            val res = application.resources
            // The fallback icon is built from the host's id and name, and setAvatarImage receives
            // it together with profileImageURL.
            val defaultAvatar = createParticipantDefaultIcon(
                res, participantId = host.id, participantName = host.name
            )
            binding.avatar.setAvatarImage(host.profileImageURL, defaultAvatar)
            binding
        }
    }
}
