/*
 * Builds a RecyclerView list of a board's members and invited emails, each group headed by a
 * category row, with the diff between lists worked out by an AsyncListDiffer. The public
 * submitList flattens the two input lists into Item rows, getItemViewType maps each row's class to
 * a view type, onCreateViewHolder inflates that type's layout and onBindViewHolder casts the row
 * back to its class. Member rows sit inside a SwipeRevealLayout whose move and remove buttons pass
 * the row's serverId to the Listener. Whether remove buttons show comes from one adapter flag read
 * by every member holder, so changing it rebinds all rows.
 */
package com.zalrorex.liveboard.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import coil.api.load
import coil.request.RequestDisposable
import coil.size.Scale
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.persistence.entity.ContactEntity
import com.zalrorex.liveboard.util.CoilCircleTransformation
import com.zalrorex.liveboard.widget.SwipeRevealLayout

class MembersAdapter(
    context: Context,
    private val listener: Listener?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_MEMBER = 0
        private const val VIEW_TYPE_INVITED_MEMBER = 1
        const val VIEW_TYPE_CATEGORY = 2

        /**
         * Rows match by identity only within the same class: members by serverId, invited rows by
         * email, headers by string resource. A member and an invited row are never the same item,
         * so a swap between groups shows as a removal plus an insertion.
         */
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Item>() {

            override fun areItemsTheSame(oldItem: Item, newItem: Item): Boolean {
                return when {
                    oldItem is MemberItem && newItem is MemberItem
                    -> oldItem.serverId == newItem.serverId

                    oldItem is InvitedMemberItem && newItem is InvitedMemberItem
                    -> oldItem.email == newItem.email

                    oldItem is CategoryItem && newItem is CategoryItem
                    -> oldItem.nameRes == newItem.nameRes

                    else -> false
                }
            }

            // For members only name and imageUrl decide whether a row must be rebound; email is
            // not compared.
            override fun areContentsTheSame(oldItem: Item, newItem: Item): Boolean {
                return when {
                    oldItem is MemberItem && newItem is MemberItem
                    -> oldItem.name == newItem.name && oldItem.imageUrl == newItem.imageUrl

                    oldItem is InvitedMemberItem && newItem is InvitedMemberItem
                    -> oldItem.email == newItem.email

                    oldItem is CategoryItem && newItem is CategoryItem
                    -> oldItem.nameRes == newItem.nameRes

                    else -> false
                }
            }
        }
    }

    interface Listener {

        fun onMoveContact(serverId: String?)

        fun onRemoveContact(contactId: String?)
    }

    /**
     * Item count and item lookups both read the differ's current list, which is replaced only once
     * the diff is dispatched, so positions always agree with the change events RecyclerView has
     * seen.
     */
    private val differ = AsyncListDiffer(this, DIFF_CALLBACK)

    private val inflater = LayoutInflater.from(context)

    /**
     * Read by MemberViewHolder.bind; it is not part of any Item, so the differ cannot notice when
     * it changes.
     */
    private var removeButtonEnabled = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_MEMBER -> MemberViewHolder(
                    inflater.inflate(R.layout.item_member, parent, false),
            )
            VIEW_TYPE_INVITED_MEMBER -> InvitedMemberViewHolder(
                    inflater.inflate(R.layout.item_member_invited, parent, false),
            )
            VIEW_TYPE_CATEGORY -> CategoryViewHolder(
                    inflater.inflate(R.layout.item_member_category, parent, false),
            )
            else -> throw IllegalArgumentException("Not supported view type $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)

        when (holder) {
            is MemberViewHolder -> holder.bind(item as MemberItem)
            is InvitedMemberViewHolder -> holder.bind(item as InvitedMemberItem)
            is CategoryViewHolder -> holder.bind(item as CategoryItem)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when (getItem(position)) {
            is MemberItem -> VIEW_TYPE_MEMBER
            is InvitedMemberItem -> VIEW_TYPE_INVITED_MEMBER
            is CategoryItem -> VIEW_TYPE_CATEGORY
            else -> throw IllegalArgumentException("Not supported class type. class name: " + getItem(position).javaClass.name)
        }
    }

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    /**
     * Each non-empty group gets a header before its rows, and an empty group adds nothing, header
     * included. For example, two members and one email give five rows: members header, member,
     * member, invited header, invited row; two empty lists give an empty list.
     */
    fun submitList(members: List<ContactEntity>, invitedEmails: List<String>) {
        val items = mutableListOf<Item>()

        if (members.isNotEmpty()) {
            items.add(CategoryItem(R.string.members))

            for (member in members) {
                items.add(
                        MemberItem(
                                serverId = member.serverId,
                                name = member.name,
                                email = member.email,
                                imageUrl = member.imageUrl,
                        ),
                )
            }
        }

        if (invitedEmails.isNotEmpty()) {
            items.add(CategoryItem(R.string.members_fragment_invited_members))

            for (email in invitedEmails) {
                items.add(InvitedMemberItem(email))
            }
        }

        submitList(items)
    }

    private fun submitList(items: List<Item>) {
        differ.submitList(items)
    }

    private fun getItem(position: Int): Item {
        return differ.currentList[position]
    }

    /**
     * Returning early when the value is unchanged skips a full rebind; when it does change, every
     * row is refreshed because the flag affects all member rows at once.
     */
    fun setRemoveButtonsEnabled(enabled: Boolean) {
        if (removeButtonEnabled == enabled) return
        removeButtonEnabled = enabled
        notifyDataSetChanged()
    }

    internal interface Item

    internal class MemberItem(
        val serverId: String?,
        val name: String?,
        val email: String?,
        val imageUrl: String?,
    ) : Item

    private class InvitedMemberItem(
        val email: String?,
    ) : Item

    private class CategoryItem(
        @StringRes val nameRes: Int,
    ) : Item

    internal inner class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val foregroundLayout: ViewGroup = itemView.findViewById(R.id.foregroundLayout)
        private val optionsButton: View = itemView.findViewById(R.id.optionsButton)
        private val memberImage: ImageView = itemView.findViewById(R.id.memberImage)
        private val memberName: TextView = itemView.findViewById(R.id.memberName)
        private val memberEmail: TextView = itemView.findViewById(R.id.memberEmail)
        private val moveMemberButton: View = itemView.findViewById(R.id.moveMemberButton)
        private val removeMemberButton: View = itemView.findViewById(R.id.removeMemberButton)

        /**
         * Left public, unlike the other views, so it can be reached from outside the holder.
         */
        val swipeRevealLayout: SwipeRevealLayout = itemView.findViewById(R.id.swipeRevealLayout)

        /**
         * Kept so that rebinding a recycled holder can dispose the previous image load before
         * starting a new one; otherwise a slow earlier load could land in the reused ImageView.
         */
        private var loadRequest: RequestDisposable? = null

        init {
            // Tapping the foreground toggles the revealed state with animation, but does nothing
            // on drag-locked rows, which bind locks when serverId is null.
            foregroundLayout.setOnClickListener {
                if (swipeRevealLayout.isDragLocked) return@setOnClickListener

                if (swipeRevealLayout.isRevealed) swipeRevealLayout.close(true)
                else swipeRevealLayout.open(true)
            }
            moveMemberButton.setOnClickListener {
                listener?.let {
                    // The row is looked up at click time, not captured in bind, so it follows the
                    // current list; NO_POSITION means the holder is no longer tied to an adapter
                    // row, and the click is then dropped.
                    val position = adapterPosition
                    if (position == RecyclerView.NO_POSITION) return@let
                    val item = getItem(position) as MemberItem

                    listener.onMoveContact(item.serverId)
                }
            }
            removeMemberButton.setOnClickListener {
                listener?.let {
                    val position = adapterPosition
                    if (position == RecyclerView.NO_POSITION) return@let
                    val item = getItem(position) as MemberItem

                    // Like the move button, this passes the row's serverId to the listener.
                    listener.onRemoveContact(item.serverId)
                }
            }
        }

        fun bind(item: MemberItem) {
            memberName.text = item.name
            memberEmail.text = item.email
            removeMemberButton.visibility = if (removeButtonEnabled) View.VISIBLE else View.GONE

            // A recycled holder may still be open from the row it showed before, so it is closed
            // first; rows without a serverId are then locked closed and lose their options button.
            swipeRevealLayout.close(true)
            swipeRevealLayout.dragLock(item.serverId == null)

            optionsButton.visibility = if (item.serverId != null) View.VISIBLE else View.GONE

            loadRequest?.dispose()
            // A null or empty URL loads the default drawable directly; otherwise the URL is loaded
            // with that drawable as placeholder, and both paths crop the image to a circle.
            loadRequest = if (TextUtils.isEmpty(item.imageUrl)) {
                memberImage.load(R.drawable.default_profile_image) {
                    transformations(CoilCircleTransformation())
                }
            } else {
                memberImage.load(item.imageUrl) {
                    scale(Scale.FILL)
                    transformations(CoilCircleTransformation())
                    placeholder(R.drawable.default_profile_image)
                }
            }
        }
    }

    private inner class InvitedMemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val imageView: ImageView = itemView.findViewById(R.id.memberImage)
        private val emailTextView: TextView = itemView.findViewById(R.id.memberEmail)

        fun bind(item: InvitedMemberItem) {
            emailTextView.text = item.email
            // Invited rows have no image of their own, so each one shows the default profile
            // drawable.
            imageView.load(R.drawable.default_profile_image) {
                transformations(CoilCircleTransformation())
            }
        }
    }

    private inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val nameTextView: TextView = itemView.findViewById(R.id.name)

        fun bind(item: CategoryItem) {
            // The Int overload of setText resolves the string resource held in nameRes.
            nameTextView.setText(item.nameRes)
        }
    }

}
