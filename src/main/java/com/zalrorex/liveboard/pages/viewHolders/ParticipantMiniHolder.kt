/*
 * Binds one participant in a compact list: an avatar with a fallback icon built from the name, an
 * avatar stroke colored by presence status, and an edit button that toggles that participant's
 * drawing permission. The holder reads drawingAccessEnabled, currentUserId and listener from its
 * bound adapter, so it must be attached to a ParticipantsAdapter. The edit button's activated
 * flag, set from isDrawingEnabled on each bind, is the state the click handler inverts.
 */
package com.zalrorex.liveboard.pages.viewHolders

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import coil.request.Disposable
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.adapter.ParticipantsAdapter
import com.zalrorex.liveboard.adapter.ParticipantsAdapter.Participant
import com.zalrorex.liveboard.databinding.ItemParticipantMiniBinding
import com.zalrorex.liveboard.util.image.createParticipantDefaultIcon

class ParticipantMiniHolder(
    private val binding: ItemParticipantMiniBinding
) : RecyclerView.ViewHolder(binding.root) {

    private var loadIconRequest: Disposable? = null

    fun bind(item: Participant) {
        binding.apply {
            editButton.setOnClickListener {
                // A negative position means the holder is no longer tied to an adapter item, so
                // the click is dropped.
                if (absoluteAdapterPosition < 0) return@setOnClickListener
                // Requests the opposite of the shown state: an activated button (drawing enabled)
                // asks to disable drawing, and an inactive one asks to enable it.
                val isDrawable = !editButton.isActivated
                (bindingAdapter as ParticipantsAdapter).listener
                    .onSetParticipantDrawingEnabled(item.userId, isDrawable)
            }
            updateParticipantAvatar(this, item)
            updateParticipantPresenceStatus(this, item)
            updateEditButtonVisibility(this, item)
            updateEditButtonIcon(this, item.isDrawingEnabled)
        }
    }

    private fun updateParticipantAvatar(
        itemBinding: ItemParticipantMiniBinding, participant: Participant
    ) {
        loadIconRequest?.dispose()
        val context = itemBinding.root.context
        val defaultIcon = createParticipantDefaultIcon(context, participant.name)
        itemBinding.participantAvatar.setAvatarImage(participant.imageUrl, defaultIcon)
    }

    private fun updateParticipantPresenceStatus(
        itemBinding: ItemParticipantMiniBinding, participant: Participant
    ) {
        val stokeColorResource = participant.status.toColorResource()
        itemBinding.participantAvatar.setStrokeColorResource(stokeColorResource)
    }

    private fun updateEditButtonVisibility(
        itemBinding: ItemParticipantMiniBinding, participant: Participant
    ) {
        val adapter = bindingAdapter as ParticipantsAdapter
        val drawingAccessEnabled = adapter.drawingAccessEnabled
        val currentUserId = adapter.currentUserId
        itemBinding.editButton.let { editButton ->
            editButton.isVisible = drawingAccessEnabled && participant.userId != currentUserId
        }
    }

    private fun updateEditButtonIcon(itemBinding: ItemParticipantMiniBinding, isDrawable: Boolean) {
        val resources = itemBinding.root.resources
        val iconResId = if (isDrawable) {
            R.drawable.ic_edit_outline
        } else {
            R.drawable.ic_edit_outline_disabled
        }
        val icon = resources.getDrawable(iconResId, null) ?: return
        itemBinding.editButton.apply {
            setImageDrawable(icon)
            // Kept in step with the icon because the click handler reads it to work out the next
            // value.
            isActivated = isDrawable
        }
    }

}
