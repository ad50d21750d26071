/*
 * Builds the participant list of a live session as a RecyclerView adapter. `submitList` flattens
 * participant entities, invited contacts and invited emails into one sequence of private row items
 * (participants, dividers, category headers, an empty-state message and invitations). It hands
 * that sequence to an `AsyncListDiffer` driven by `DiffCallback`. Each item kind maps to a view
 * type and a holder class, and the participant rows switch to a compact holder while `isMinimized`
 * is set. Row buttons do not change the list themselves. They report the participant's id or email
 * through `Listener`, and the list only changes when the caller submits new data.
 */
package com.zalrorex.liveboard.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import coil.request.Disposable
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.databinding.ItemDividerBinding
import com.zalrorex.liveboard.databinding.ItemEmptyParticipantsBinding
import com.zalrorex.liveboard.databinding.ItemInvitedParticipantBinding
import com.zalrorex.liveboard.databinding.ItemParticipantBinding
import com.zalrorex.liveboard.databinding.ItemParticipantCategoryBinding
import com.zalrorex.liveboard.databinding.ItemParticipantMiniBinding
import com.zalrorex.liveboard.domain.data.ParticipantStatus
import com.zalrorex.liveboard.pages.viewHolders.ParticipantMiniHolder
import com.zalrorex.liveboard.persistence.room.entity.ContactEntity
import com.zalrorex.liveboard.persistence.room.entity.ParticipantEntity
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.dpToPixel
import com.zalrorex.liveboard.util.image.createParticipantDefaultIcon

/**
 * Several row kinds share one adapter, so holders are typed as the base `RecyclerView.ViewHolder`
 * and dispatched by their concrete class when bound.
 */
class ParticipantsAdapter(
    private val context: Context,
    val listener: Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type ids returned by `getItemViewType` and switched on in `onCreateViewHolder`. Both
     * invited contacts and invited emails share `TYPE_INVITED`.
     */
    companion object {
        private const val TYPE_CATEGORY = 0
        private const val TYPE_PARTICIPANT = 1
        private const val TYPE_PARTICIPANT_MINI = 2
        private const val TYPE_INVITED = 3
        private const val TYPE_DIVIDER = 4
        private const val TYPE_EMPTY_STATE = 5
    }

    private val diffCallback = DiffCallback()
    private val inflater = LayoutInflater.from(context)
    /**
     * Diffs run off the main thread, and `currentList` switches to the new list only when a diff
     * is applied. Every position lookup in this class therefore reads `currentList`, never the
     * list that was passed in.
     */
    private val items: AsyncListDiffer<Item> = AsyncListDiffer(this, diffCallback)
    /**
     * Read only when a full-size participant row is bound. A change reaches rows bound after it,
     * not rows already on screen.
     */
    var drawingAccessEnabled = false
    var removeParticipantEnabled = false
    var isOwner = false
    /**
     * Chooses the compact participant holder, narrows dividers and changes the header wording.
     * `submitList` reads it while building items, so set it before submitting.
     */
    var isMinimized = false
    /**
     * Read once when the adapter is constructed. It hides the drawing and remove buttons on the
     * current user's own row and appends the "current user" label to that row's name.
     */
    val currentUserId: String? =
        SettingsPreferencesFactory.settings.currentAccountId

    /**
     * Participants resolve to one of two view types depending on `isMinimized`. The other kinds
     * have a fixed type.
     */
    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is Category -> TYPE_CATEGORY
        is EmptyState -> TYPE_EMPTY_STATE
        is Divider -> TYPE_DIVIDER
        is Participant -> if (isMinimized) {
            TYPE_PARTICIPANT_MINI
        } else {
            TYPE_PARTICIPANT
        }

        is InvitedContact -> TYPE_INVITED
        is InvitedEmail -> TYPE_INVITED
        else -> throw IllegalArgumentException("Unknown item: ${items.currentList[position]}")
    }

    /**
     * The `viewType` values here must match those produced by `getItemViewType`. An unknown value
     * throws rather than returning a blank holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            TYPE_CATEGORY -> CategoryHolder(ItemParticipantCategoryBinding.inflate(inflater, parent, false))
            TYPE_PARTICIPANT -> ParticipantHolder(ItemParticipantBinding.inflate(inflater, parent, false))
            TYPE_PARTICIPANT_MINI -> ParticipantMiniHolder(ItemParticipantMiniBinding.inflate(inflater, parent, false))
            TYPE_DIVIDER -> DividerHolder(ItemDividerBinding.inflate(inflater, parent, false))
            TYPE_INVITED -> InvitedHolder(ItemInvitedParticipantBinding.inflate(inflater, parent, false))
            TYPE_EMPTY_STATE -> EmptyStateViewHolder(ItemEmptyParticipantsBinding.inflate(inflater, parent, false))
            else -> throw IllegalArgumentException("Unknown type: $viewType")
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder class tells which item kind sits at the position, so the casts below hold as
        // long as `getItemViewType` and `onCreateViewHolder` stay in step.
        when (holder) {
            is CategoryHolder -> {
                holder.bind(getItem(position) as Category)
            }

            is ParticipantHolder -> {
                holder.bind(getItem(position) as Participant)
            }

            is ParticipantMiniHolder -> {
                holder.bind(getItem(position) as Participant)
            }

            is InvitedHolder -> {
                // An invited row may hold a contact or a bare email, so the item is checked again
                // to choose the binder.
                val item = getItem(position)
                if (item is InvitedContact) {
                    holder.bindContact(item)
                } else if (item is InvitedEmail) {
                    holder.bindEmail(item)
                }
            }

            is DividerHolder -> {
                holder.bind()
            }

            is EmptyStateViewHolder -> {
                holder.bind(getItem(position) as EmptyState)
            }
        }
    }

    /**
     * Counts the diffed list that is currently displayed, which can lag behind the most recent
     * `submitList` call.
     */
    override fun getItemCount(): Int = items.currentList.size

    private fun getItem(position: Int) = items.currentList[position]

    /**
     * Shortcut for screens that show no invitations.
     */
    fun submitList(
        participants: List<ParticipantEntity>,
    ) = submitList(
        participants = participants,
        invitedContacts = emptyList(),
        invitedEmails = emptyList()
    )

    /**
     * Example, not minimized, with participants [A, B, C] and one invited contact X: A, Divider,
     * "joined" category (2), B, C, Divider, "invited" category (1), X. With only [A] and no
     * invitations the result is A, Divider, EmptyState.
     */
    fun submitList(
        participants: List<ParticipantEntity>,
        invitedContacts: List<ContactEntity>,
        invitedEmails: List<String>,
    ) {
        val list = mutableListOf<Item>()
        if (participants.isNotEmpty()) {
            // The first participant always sits alone above a divider. The remaining participants
            // are grouped under the "joined" header.
            list.add(toParticipant(participants.first()))
            // From here on, this local `participants` (the list without its head) shadows the
            // parameter, but only inside this block.
            val participants = participants.drop(1)
            list.add(Divider)
            if (participants.isNotEmpty()) {
                // The header string receives the number of remaining participants as a format
                // argument. In minimized mode a different string resource is used.
                list.add(
                    Category(
                        context.getString(
                            if (isMinimized) {
                                R.string.invite_dialog_category_joined
                            } else {
                                R.string.invite_dialog_category_joined_with_number
                            },
                            participants.size
                        )
                    )
                )
            } else if (invitedContacts.isEmpty() && invitedEmails.isEmpty() && !isMinimized) {
                // The empty-state message appears only when there is exactly one participant, no
                // invitations and the list is not minimized.
                list.add(
                    EmptyState("No students in the session")
                )
            }
            list.addAll(participants.map { p -> toParticipant(p) })
        }
        // The "invited" header counts contacts and emails together. Example: 2 contacts and 1
        // email give a count of 3.
        if (invitedContacts.isNotEmpty() || invitedEmails.isNotEmpty()) {
            val category = Category(
                context.getString(
                    R.string.invite_dialog_category_invited, (invitedContacts + invitedEmails).size
                )
            )
            // With a single participant the divider after it is already in place
            if (participants.drop(1).isNotEmpty()) {
                list.add(Divider)
            }
            list.add(category)
        }
        list.addAll(invitedContacts.map { c -> toInvitedContact(c) })
        list.addAll(invitedEmails.map { e -> InvitedEmail(e) })
        // Starts an asynchronous diff against the current list. Rows update once the diff
        // completes.
        items.submitList(list)
    }

    private interface Item

    /**
     * The current `isMinimized` value is copied into each item. Resubmitting after toggling it
     * therefore makes every participant compare unequal and be rebound.
     */
    private fun toParticipant(entity: ParticipantEntity) = Participant(
        userId = entity.id,
        name = entity.name,
        imageUrl = entity.profileImageURL,
        isDrawingEnabled = entity.isDrawingEnabled,
        status = entity.statusEnum,
        isMinimized = isMinimized
    )

    private fun toInvitedContact(contact: ContactEntity) = InvitedContact(
        userId = contact.serverId,
        name = contact.name,
        imageUrl = contact.imageUrl
    )

    /**
     * Participant rows are compared with data-class equality across all of these fields, including
     * `status` and `isDrawingEnabled`.
     */
    data class Participant(
        var userId: String,
        var name: String? = null,
        var imageUrl: String? = null,
        var isDrawingEnabled: Boolean = false,
        var status: ParticipantStatus,
        val isMinimized: Boolean
    ) : Item

    private data class Category(val categoryName: String) : Item

    private data class InvitedContact(
        val userId: String,
        val name: String?,
        val imageUrl: String?
    ) : Item

    private data class InvitedEmail(
        val email: String,
    ) : Item

    private data class EmptyState(
        val msg: String,
    ) : Item

    private object Divider : Item

    /**
     * `Divider` and `EmptyState` fall into the `else` branches, so the differ never treats an old
     * one as the same as a new one. They are replaced on every submit.
     */
    private class DiffCallback : DiffUtil.ItemCallback<Item>() {
        /**
         * Participants are matched by full equality, not by `userId`. A participant whose status
         * or drawing flag changed counts as a different item, not an updated one. Contacts are
         * matched by `userId` and emails by the address.
         */
        override fun areItemsTheSame(oldItem: Item, newItem: Item) = when (oldItem) {
            is Participant -> newItem is Participant && oldItem == newItem
            is Category -> newItem is Category && oldItem.categoryName == newItem.categoryName
            is InvitedContact -> newItem is InvitedContact && oldItem.userId == newItem.userId
            is InvitedEmail -> newItem is InvitedEmail && oldItem.email == newItem.email
            else -> false
        }

        /**
         * Only consulted for pairs that `areItemsTheSame` accepted. For participants that means
         * full equality, so this always returns true for them.
         */
        override fun areContentsTheSame(oldItem: Item, newItem: Item) = when (oldItem) {
            is Participant -> newItem is Participant && oldItem == newItem
            is Category -> newItem is Category && oldItem == newItem
            is InvitedContact -> newItem is InvitedContact && oldItem == newItem
            is InvitedEmail -> newItem is InvitedEmail && oldItem == newItem
            else -> false
        }
    }

    private inner class ParticipantHolder(val binding: ItemParticipantBinding) :
        RecyclerView.ViewHolder(binding.root) {

        private var loadIconRequest: Disposable? = null

        /**
         * The listeners are set once per holder, and each click reads the current position. A
         * recycled holder therefore reports whichever participant it shows now. `NO_POSITION`
         * (negative) occurs while the row is being removed, and the click is then dropped.
         */
        init {
            binding.enableDrawingButton.setOnClickListener { view ->
                val position = absoluteAdapterPosition.takeIf { it >= 0 } ?: return@setOnClickListener
                val participant = getItem(position) as Participant
                // `isActivated` mirrors the drawing flag set in `updateEditButtonIcon`, so a click
                // requests the opposite of the state shown.
                listener.onSetParticipantDrawingEnabled(participant.userId, !view.isActivated)
            }
            binding.removeButton.setOnClickListener {
                val position = absoluteAdapterPosition.takeIf { it >= 0 } ?: return@setOnClickListener
                val participant = getItem(position) as Participant

                listener.onRemoveParticipantById(participant.userId)
            }
        }

        /**
         * Every visual property is set on each bind, because recycled holders keep values left
         * over from the previous participant.
         */
        fun bind(participant: Participant) {
            updateParticipantName(binding, participant)
            updateParticipantAvatar(binding, participant)
            updateParticipantPresenceStatus(binding, participant)
            updateEditButtonVisibility(binding, participant)
            updateEditButtonIcon(binding, participant.isDrawingEnabled)
            updateRemoveButtonVisibility(binding, participant)
        }

        /**
         * Example: for the current user named "Ana" the text becomes "Ana" followed by the
         * indicator string. Other users show their name alone.
         */
        private fun updateParticipantName(binding: ItemParticipantBinding, participant: Participant) {
            binding.participantName.text =
                if (participant.userId == currentUserId) "${participant.name} ${context.getString(R.string.participants_current_user_indicator)}"
                else participant.name
        }

        private fun updateEditButtonIcon(
            binding: ItemParticipantBinding,
            isDrawingEnabled: Boolean
        ) {
            val drawableRes = if (isDrawingEnabled) {
                R.drawable.ic_edit_outline
            } else {
                R.drawable.ic_edit_outline_disabled
            }
            // If the drawable cannot be loaded, the method returns before setting `isActivated`,
            // so the button keeps its previous state.
            val drawable = ResourcesCompat.getDrawable(
                binding.root.resources,
                drawableRes,
                binding.root.context.theme
            ) ?: return
            binding.enableDrawingButton.setIconImage(drawable)
            binding.enableDrawingButton.isActivated = isDrawingEnabled
        }

        private fun updateEditButtonVisibility(
            binding: ItemParticipantBinding,
            participant: Participant
        ) {
            // Both conditions are needed: the feature flag must be on and the row must not be the
            // current user's own.
            binding.enableDrawingButton.visibility = if (
                drawingAccessEnabled && participant.userId != currentUserId
            ) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        private fun updateRemoveButtonVisibility(
            binding: ItemParticipantBinding,
            participant: Participant
        ) {
            binding.removeButton.visibility = if (
                removeParticipantEnabled && participant.userId != currentUserId
            ) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        private fun updateParticipantAvatar(

            binding: ItemParticipantBinding, participant: Participant
        ) {
            loadIconRequest?.dispose()
            val default =
                createParticipantDefaultIcon(context, participant.name)
            // Passes the remote URL together with a generated placeholder built from the name, so
            // rows without an image still show an avatar.
            binding.participantAvatar.setAvatarImage(
                urlImage = participant.imageUrl,
                placeholder = default
            )
        }

        private fun updateParticipantPresenceStatus(
            binding: ItemParticipantBinding, participant: Participant
        ) {
            // Status drives both the avatar's stroke colour and the label text through the status
            // conversion methods.
            val colorRes = participant.status.toColorResource()
            binding.participantAvatar.setStrokeColorResource(colorRes)
            val stringRes = participant.status.toStringResource()
            binding.participantStatusLabel.setText(stringRes)
        }
    }

    private inner class CategoryHolder(private val binding: ItemParticipantCategoryBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(category: Category) {
            binding.categoryName.setText(category.categoryName)
        }
    }

    private inner class InvitedHolder(val binding: ItemInvitedParticipantBinding) :
        RecyclerView.ViewHolder(binding.root) {

        private var loadRequest: Disposable? = null

        init {
            binding.removeButton.setOnClickListener {
                val position = absoluteAdapterPosition.takeIf { it >= 0 } ?: return@setOnClickListener

                val item = getItem(position)
                if (item is InvitedContact) {
                    listener.onRemoveParticipantById(item.userId)
                } else if (item is InvitedEmail) {
                    listener.onRemoveParticipantByEmail(item.email)
                }
            }
        }

        /**
         * Invited contacts reuse the generated default icon as the placeholder for their remote
         * image.
         */
        fun bindContact(invitedContact: InvitedContact) {
            loadRequest?.dispose()
            binding.info.setText(invitedContact.name)
            val default = createParticipantDefaultIcon(context, invitedContact.name)
            binding.userAvatar.setAvatarImage(
                urlImage = invitedContact.imageUrl,
                placeholder = default
            )
        }

        fun bindEmail(invitedEmail: InvitedEmail) {
            binding.info.setText(invitedEmail.email)
            loadRequest?.dispose()
            // Email rows have no remote image. The first character of the address seeds the
            // generated icon, which is set directly as the avatar.
            val initial = invitedEmail.email.firstOrNull()?.toString() ?: ""
            val default = createParticipantDefaultIcon(context, initial)
            binding.userAvatar.setImageDrawable(default)
        }
    }

    private inner class DividerHolder(private val binding: ItemDividerBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind() {
            // Both branches set the width explicitly, because a recycled divider may still carry
            // the width from the other mode. In minimized mode it is 40 dp converted to pixels.
            if (isMinimized) {
                binding.root.updateLayoutParams { width = dpToPixel(40F, context) }
            } else {
                binding.root.updateLayoutParams { width = ViewGroup.LayoutParams.MATCH_PARENT }
            }
        }
    }

    private inner class EmptyStateViewHolder(private val binding: ItemEmptyParticipantsBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * Shows the message stored in the item. In `submitList` this is a fixed text.
         */
        fun bind(category: EmptyState) {
            binding.message.text = category.msg
        }
    }

    /**
     * Callbacks carry only identifiers: a user id for participants and invited contacts, and the
     * address for invited emails. The caller is expected to apply the change and submit a new
     * list.
     */
    interface Listener {
        fun onSetParticipantDrawingEnabled(participantId: String, enabled: Boolean)
        fun onRemoveParticipantById(participantId: String)
        fun onRemoveParticipantByEmail(email: String)
    }
}
