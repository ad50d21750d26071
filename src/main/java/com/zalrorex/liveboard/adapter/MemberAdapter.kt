/*
 * Shows a group's members and pending email invites in a RecyclerView, or a single empty-state
 * card when there are neither. Callers pass contact entities and invite emails to submitList,
 * which turns them into private Item rows and hands them to an AsyncListDiffer. getItemCount and
 * getItem read the differ's current list. getItemViewType picks one of three view types for each
 * row, onCreateViewHolder inflates a layout for that type, and onBindViewHolder fills it in. The
 * mutable listener, userRole and emptyState fields are read only while binding, so a change to
 * them shows only on rows bound afterwards.
 */
package com.zalrorex.liveboard.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.persistence.room.entity.ContactEntity
import com.zalrorex.liveboard.util.image.createParticipantDefaultIconRedesign
import com.zalrorex.liveboard.widget.redesign.emptylistitem.EmptyCardView
import com.zalrorex.liveboard.widget.redesign.member.MemberView

class MemberAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Diffs each submitted list against the previous one off the main thread using DIFF_CALLBACK,
     * then dispatches the row updates to this adapter.
     */
    private val differ = AsyncListDiffer(this, DIFF_CALLBACK)
    var listener: Listener? = null
    var userRole: UserRole? = null
    var emptyState: EmptyState? = null
    /**
     * The empty card also gets a MemberViewHolder, and onBindViewHolder tells it apart by the
     * placeholder serverId rather than by holder class. Member and invited rows share one layout
     * but use different holders. Unknown view types throw.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            ITEM_TYPE_EMPTY -> {
                val view =
                    inflater.inflate(R.layout.item_collaction_empty_card_view, parent, false)
                MemberViewHolder(view)
            }

            VIEW_TYPE_MEMBER -> {
                val view = inflater.inflate(R.layout.member_view_recycler_item, parent, false)
                MemberViewHolder(view)
            }

            VIEW_TYPE_INVITED_MEMBER -> {
                val view = inflater.inflate(R.layout.member_view_recycler_item, parent, false)
                InvitedMemberViewHolder(view)
            }

            else -> throw IllegalArgumentException()
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        // The MemberItem cast holds because getItemViewType gives MemberViewHolder types only to
        // MemberItem rows, the placeholder included.
        when (holder) {
            is MemberViewHolder -> if ((item as MemberItem)?.serverId == EMPTY_MEMBER_DUMMY_ID) {
                holder.bindEmptyState()
            } else {
                holder.bind(item)
            }

            is InvitedMemberViewHolder -> holder.bind(item as InvitedMemberItem)
        }
    }

    /**
     * Example: the placeholder row yields ITEM_TYPE_EMPTY (0), a real member yields 1 and an
     * invite yields 2. Any other Item subtype throws.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return when (item) {
            is MemberItem -> if (item.serverId == EMPTY_MEMBER_DUMMY_ID) {
                ITEM_TYPE_EMPTY
            } else {
                VIEW_TYPE_MEMBER
            }

            is InvitedMemberItem -> VIEW_TYPE_INVITED_MEMBER
            else -> throw IllegalArgumentException("Not supported class type. class name: ${item::class.java.name}")
        }
    }

    override fun getItemCount(): Int = differ.currentList.size

    private fun getItem(position: Int): Item = differ.currentList[position]

    /**
     * Members come first in their given order, then invites. For example, 2 contacts and 1 email
     * give rows [member, member, invite]. A null invite list counts as empty. Each call builds a
     * new list, so the differ always receives a distinct instance.
     */
    fun submitList(members: List<ContactEntity>, invitedMembers: List<String>?) {
        val list = mutableListOf<Item>()
        if (members.isEmpty() && invitedMembers.isNullOrEmpty()) {
            // A single placeholder item makes the list show the empty-state card
            list += MemberItem(serverId = EMPTY_MEMBER_DUMMY_ID)
            differ.submitList(list)
            return
        }
        if (!members.isEmpty()) {
            members.forEach {
                list.add(
                    MemberItem(
                        serverId = it.serverId,
                        name = it.name,
                        imageUrl = it.imageUrl
                    )
                )
            }
        }
        if (!invitedMembers.isNullOrEmpty()) {
            invitedMembers.forEach {
                list.add(InvitedMemberItem(email = it))
            }
        }
        differ.submitList(list)
    }

    enum class EmptyState {
        RECORDING,
        INVITE_GROUP,
        CREATE_GROUP
    }

    enum class UserRole {
        OWNER, PARTICIPANTS
    }

    private inner class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var emptyView: EmptyCardView? = null
        private var member: MemberView? = null
        /**
         * Looks up the MemberView on every bind. A null userRole leaves the end icon's visibility
         * as the view already had it. A null name is shown as empty text but is still passed in to
         * build the default avatar, which setAvatarImage receives together with the image URL.
         */
        fun bind(item: MemberItem) {
            member = itemView.findViewById(R.id.member_item)
            member?.apply {
                hideEmail()
                when (userRole) {
                    UserRole.OWNER -> member?.showEndIcon()
                    UserRole.PARTICIPANTS -> member?.hideEndIcon()
                    null -> {}
                }

                val imageUrl = item.imageUrl
                val defaultAvatarId = createParticipantDefaultIconRedesign(
                    context,
                    item.name
                )
                member?.setFullName(item.name ?: "")
                member?.setAvatarImage(imageUrl, defaultAvatarId)
                // Removal reports the contact's serverId to the listener, while invited rows
                // report their email.
                member?.setEndIconListener {
                    listener?.onRemoveContactFromGroups(item.serverId)
                }
            }
        }

        /**
         * INVITE_GROUP and CREATE_GROUP show the same icon and texts, and a null emptyState sets
         * no content. The action button and cursors are hidden in every case.
         */
        fun bindEmptyState() {
            emptyView = itemView.findViewById(R.id.empty_card_item_view)
            emptyView?.apply {
                when (emptyState) {
                    EmptyState.RECORDING -> {
                        setTitleImage(R.drawable.ic_video_outline)
                        val title = resources.getString(R.string.empty_share_recording_cart_title)
                        setTitle(title)
                        val subTitle =
                            resources.getString(R.string.empty_share_recording_cart_description)
                        setSubTitle(subTitle)
                    }

                    EmptyState.INVITE_GROUP, EmptyState.CREATE_GROUP -> {
                        setTitleImage(icon = R.drawable.ic_account_group)
                        val title = resources.getString(R.string.empty_group_invite_cart_owner_title)
                        setTitle(title)
                        val subTitle =
                            resources.getString(R.string.empty_group_invite_cart_owner_description)
                        setSubTitle(subTitle)
                    }

                    null -> {}
                }
                hideActionButton()
                hideCursors()
            }
        }

    }

    private inner class InvitedMemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Looked up once per holder, whereas MemberViewHolder searches on each bind.
         */
        private val member: MemberView = itemView.findViewById(R.id.member_item)

        /**
         * Only owners get a visible end icon wired to removal. If the invited-user drawable cannot
         * be loaded, setAvatarImage is not called, so this bind leaves the avatar untouched.
         */
        fun bind(item: InvitedMemberItem) {
            val defaultAvatarId =
                AppCompatResources.getDrawable(context, R.drawable.ic_avatar_invited_user_circle)
            val email = item.email
            member.apply {
                setEmail(email)
                hideFullName()
                if (userRole == UserRole.OWNER) {
                    showEndIcon()
                    setEndIconListener {
                        listener?.onRemoveContactFromGroups(item.email)
                    }
                } else {
                    hideEndIcon()
                }
                defaultAvatarId?.let { setAvatarImage(null, defaultAvatarId) }
            }
        }
    }

    private interface Item

    /**
     * A serverId equal to EMPTY_MEMBER_DUMMY_ID marks the placeholder row, whose other fields stay
     * null.
     */
    private data class MemberItem(
        var serverId: String = "",
        val name: String? = null,
        val imageUrl: String? = null
    ) : Item

    private data class InvitedMemberItem(var email: String) : Item

    /**
     * Receives a serverId for members or an email for invites.
     */
    interface Listener {
        fun onRemoveContactFromGroups(contactId: String?)
    }

    companion object {
        /**
         * Sentinel serverId of the placeholder row. Any MemberItem carrying this serverId is
         * rendered as the empty card.
         */
        const val EMPTY_MEMBER_DUMMY_ID = "-15"
        const val ITEM_TYPE_EMPTY = 0
        private const val VIEW_TYPE_MEMBER = 1
        private const val VIEW_TYPE_INVITED_MEMBER = 2

        private val DIFF_CALLBACK: DiffUtil.ItemCallback<Item> =
            object : DiffUtil.ItemCallback<Item>() {
                // Rows match by their key, serverId for members and email for invites. A member
                // and an invite never match, so switching between the placeholder and real rows is
                // dispatched as a removal plus an insertion.
                override fun areItemsTheSame(oldItem: Item, newItem: Item): Boolean {
                    if (oldItem is MemberItem && newItem is MemberItem) {
                        return oldItem.serverId == newItem.serverId
                    }

                    if (oldItem is InvitedMemberItem && newItem is InvitedMemberItem) {
                        return oldItem.email == newItem.email
                    }
                    return false
                }

                // Only name and imageUrl are compared. For example, the same serverId with a new
                // imageUrl counts as the same row with changed contents and is rebound in place.
                // An invite's contents equal its key, so matched invites are not rebound by the
                // diff.
                override fun areContentsTheSame(oldItem: Item, newItem: Item): Boolean {
                    if (oldItem is MemberItem && newItem is MemberItem) {
                        return oldItem.name == newItem.name
                                && oldItem.imageUrl == newItem.imageUrl
                    }

                    if (oldItem is InvitedMemberItem && newItem is InvitedMemberItem) {
                        return oldItem.email == newItem.email
                    }
                    return false
                }
            }
    }
}
