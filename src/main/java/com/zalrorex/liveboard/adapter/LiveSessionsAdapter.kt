/*
 * Shows live sessions in a RecyclerView, passing rows through an AsyncListDiffer so that each list
 * given to reload() is diffed on a background thread before the adapter is updated. reload() wraps
 * each LiveSessionMeta in a LiveSessionItem, or submits one placeholder item with the reserved id
 * when the list is empty. getItemViewType() maps that placeholder to the empty-card layout and
 * every other session to the session row. Row buttons pass the clicked board id to the optional
 * listener.
 */
package com.zalrorex.liveboard.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.github.marlonlom.utilities.timeago.TimeAgo
import com.github.marlonlom.utilities.timeago.TimeAgoMessages
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.persistence.models.LiveSessionMeta
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferences
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.widget.redesign.emptylistitem.EmptyCardView
import java.util.Locale

open class LiveSessionsAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Any item whose id equals NOTIFICATION_DUMMY_ID is rendered as the empty card, whether or not
     * reload() created it.
     */
    companion object {
        const val ITEM_TYPE_EMPTY = 0
        const val ITEM_TYPE_NOTIFICATION = 1
        const val NOTIFICATION_DUMMY_ID = -14
    }

    /**
     * Any Item that is not a LiveSessionItem gets ITEM_TYPE_EMPTY and never matches in the diff
     * callback.
     */
    protected class LiveSessionItem(val sessionMeta: LiveSessionMeta) : Item

    protected interface Item

    interface Listener {
        fun onJoin(boardId: Long)
        fun onRemove(boardId: Long)
    }

    var listener: Listener? = null

    private val diffCallback = object : DiffUtil.ItemCallback<Item>() {
        override fun areItemsTheSame(oldItem: Item, newItem: Item): Boolean {
            // Row identity is the session id alone.
            return oldItem is LiveSessionItem && newItem is LiveSessionItem &&
                oldItem.sessionMeta.id == newItem.sessionMeta.id
        }

        // Contents match only when id, name, start time, owner id and owner name are all equal, so
        // a change in any one of them rebinds the row.
        override fun areContentsTheSame(oldItem: Item, newItem: Item): Boolean {
            if (oldItem is LiveSessionItem && newItem is LiveSessionItem) {
                val oldSessionMeta = oldItem.sessionMeta
                val newSessionMeta = newItem.sessionMeta
                if (oldSessionMeta.id == newSessionMeta.id &&
                    oldSessionMeta.name == newSessionMeta.name &&
                    oldSessionMeta.startTime == newSessionMeta.startTime &&
                    oldSessionMeta.ownerId == newSessionMeta.ownerId &&
                    oldSessionMeta.ownerName == newSessionMeta.ownerName
                ) {
                    return true
                }
            }
            return false
        }
    }

    private val inflater = LayoutInflater.from(context)
    /**
     * Holds the current list, and every position lookup in this adapter reads differ.currentList;
     * submitList() diffs against it and dispatches the changes here.
     */
    private val differ = AsyncListDiffer(this, diffCallback)
    /**
     * Fetched once when the adapter is built; bind() asks it for the current account on every
     * bind.
     */
    private var accountPreferences: AccountPreferences = AccountPreferencesFactory.accountsPreferences

    /**
     * Both view types use LiveSessionHolder and differ only in layout; any other type code throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM_TYPE_NOTIFICATION -> {
                val view = inflater.inflate(R.layout.item_live_session, parent, false)
                LiveSessionHolder(view)
            }
            ITEM_TYPE_EMPTY -> {
                val view = inflater.inflate(R.layout.item_collaction_empty_card_view, parent, false)
                LiveSessionHolder(view)
            }
            else -> throw IllegalArgumentException()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LiveSessionHolder) {
            if (holder.itemViewType == ITEM_TYPE_NOTIFICATION) {
                // The cast holds because getItemViewType() returns ITEM_TYPE_NOTIFICATION only for
                // LiveSessionItem.
                val item = getItem(position) as LiveSessionItem
                holder.bind(item.sessionMeta)
            } else {
                holder.bindEmptyState()
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = differ.currentList[position]
        return if (item is LiveSessionItem) {
            if (item.sessionMeta.id == NOTIFICATION_DUMMY_ID.toLong()) {
                ITEM_TYPE_EMPTY
            } else {
                ITEM_TYPE_NOTIFICATION
            }
        } else {
            ITEM_TYPE_EMPTY
        }
    }

    override fun getItemCount() = differ.currentList.size

    /*****************************************************************************************
     *  Public methods                                                                       *
     *****************************************************************************************/

    fun reload(liveSessions: List<LiveSessionMeta>) {
        // For example, reload(emptyList()) gives getItemCount() 1 and getItemViewType(0) ==
        // ITEM_TYPE_EMPTY, so the empty card is shown instead of a blank list.
        if (liveSessions.isEmpty()) {
            differ.submitList(
                listOf(
                    LiveSessionItem(
                        LiveSessionMeta().apply {
                            id = NOTIFICATION_DUMMY_ID.toLong()
                        }
                    )
                )
            )
        } else {
            differ.submitList(liveSessions.map { LiveSessionItem(it) })
        }
    }

    /*********************************************************************************************
     *  Protected methods
     *********************************************************************************************/

    protected fun getItem(position: Int): Item {
        return differ.currentList[position]
    }

    /*****************************************************************************************
     *  Holders                                                                               *
     *****************************************************************************************/

    inner class LiveSessionHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val removeButton = view.findViewById<View>(R.id.delete)
        private val inviter = view.findViewById<TextView>(R.id.inviter)
        private val sessionName = view.findViewById<TextView>(R.id.session_name)
        private val passedDate = view.findViewById<TextView>(R.id.time_ago)
        private val join = view.findViewById<View>(R.id.join)
        private var emptyNotificationView : EmptyCardView? = null

        fun bind(session: LiveSessionMeta) {
            join.setOnClickListener {
                // The id is read from the differ's list at click time instead of being captured
                // from session, so a moved row reports its current item; NO_POSITION, meaning the
                // holder has no adapter position, is ignored.
                if (absoluteAdapterPosition != RecyclerView.NO_POSITION) {
                    listener?.onJoin((differ.currentList[absoluteAdapterPosition] as LiveSessionItem).sessionMeta.id)
                }
            }

            removeButton.setOnClickListener {
                if (absoluteAdapterPosition != RecyclerView.NO_POSITION) {
                    listener?.onRemove((differ.currentList[absoluteAdapterPosition] as LiveSessionItem).sessionMeta.id)
                }
            }

            sessionName.text = session.name

            // A start time of 0 is treated as unknown and shown as "?"; otherwise TimeAgo formats
            // it relative to now, in English whatever the device locale.
            val formattedPastDate = if (session.startTime != 0L) {
                TimeAgo.using(
                    session.startTime,
                    TimeAgoMessages.Builder().withLocale(Locale.ENGLISH).build()
                )
            } else {
                "?"
            }

            val currentAccount = accountPreferences.getCurrentAccount()
            // When the owner is the signed-in account, the name comes from the stored account,
            // otherwise from ownerName; a null from either branch becomes "?".
            val inviterName = if (session.ownerId == currentAccount?.accountId) {
                currentAccount?.name
            } else {
                session.ownerName
            } ?: "?"
            inviter.text = inviterName
            passedDate.text = formattedPastDate
        }

        fun bindEmptyState(){
            // The card is looked up again on each bind; if the layout has no such view, nothing is
            // set.
            emptyNotificationView = itemView.findViewById(R.id.empty_card_item_view)
            emptyNotificationView?.apply {
                setTitleImage(R.drawable.ic_notification_outline)
                setTitle(this.resources.getString(R.string.empty_notification_cart_title))
                setSubTitle(this.resources.getString(R.string.empty_notification_cart_description))
                hideActionButton()
                hideCursors()
            }
        }
    }
}
