/*
 * Turns a stream of message entities into a flat list of chat rows and shows it in a RecyclerView.
 * addMessages appends, to each message bubble, a day header and a ten-minute time header when its
 * bucket is later than the last one seen. It also adds a sender row (others) or padding row
 * (current user) after each run of messages by one sender, then notifies the inserted range.
 * getItemViewType maps each row class to a view-type constant, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills text or loads an avatar. prevDate, prevTime and
 * prevSenderId persist across calls, so batches are expected in ascending time order.
 */
package com.zalrorex.liveboard.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import coil.load
import coil.size.Scale
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.manager.ParticipantManager
import com.zalrorex.liveboard.persistence.room.entity.MessageEntity
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.util.image.createParticipantDefaultIcon

@StabilityInferred(parameters = 0)
class ChatListAdapter(
    private val context: Context,
    drawingId: Long
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Counts only message bubbles, unlike the return value of addMessages, which also counts
     * header, sender and padding rows.
     */
    var messagesCount: Int = 0
        private set

    private val drawingId: Long
    private val inflater: LayoutInflater
    private val chatItems = ArrayList<ChatItem>()
    /**
     * Read once at construction, so later account switches do not change which messages count as
     * sent.
     */
    private val userId: String?

    private var prevSenderId: String? = null
    /**
     * Last day bucket that got a header; zero means none yet, so the first message always gets
     * one.
     */
    private var prevDate: Long = 0
    private var prevTime: Long = 0

    init {
        this.inflater = LayoutInflater.from(context)
        this.drawingId = drawingId
        userId = SettingsPreferencesFactory.settings.currentAccountId
    }

    /**
     * Each holder type is paired with exactly one row class by getItemViewType, which is why the
     * casts here hold.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder is ReceivedMessageHolder) {
            val item = getItem(position) as ReceivedMessage
            holder.messageTextView.setText(item.message)
        } else if (holder is SentMessageHolder) {
            val item = getItem(position) as SentMessage
            holder.messageTextView.setText(item.message)
        } else if (holder is DateViewHolder) {
            val item = getItem(position) as DateItem
            holder.dateTextView.setText(if (item.time) TIME_FORMATTER.format(item.date) else DATE_FORMATTER.format(item.date))
        } else if (holder is SenderViewHolder) {
            val item = getItem(position) as SenderItem
            holder.nameTextView.setText(item.name)

            // Participant lookup and default icon are built only when the row has a sender id;
            // without one, no placeholder or error image is set.
            val participant = item.id?.let { ParticipantManager.getParticipant(drawingId, it) }
            var defaultImage: Drawable? = null
            if (item.id != null) {
                defaultImage = createParticipantDefaultIcon(
                    context.resources,
                    item.id,
                    participant?.name
                )
            }

            // The default icon fills in both while the profile image loads and when loading fails.
            holder.avatarImageView.load(participant?.profileImageURL) {
                scale(Scale.FILL)
                if (defaultImage != null) {
                    placeholder(defaultImage)
                    error(defaultImage)
                }
            }
        }
    }

    /**
     * View-type values come from getItemViewType; -1, returned for out-of-range positions, lands
     * in the throwing branch.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            VIEW_TYPE_RECEIVED_MESSAGE -> ReceivedMessageHolder(
                inflater.inflate(
                    R.layout.item_received_message,
                    parent,
                    false
                )
            )

            VIEW_TYPE_SENT_MESSAGE -> SentMessageHolder(
                inflater.inflate(
                    R.layout.item_sent_message,
                    parent,
                    false
                )
            )

            VIEW_TYPE_DATE_ITEM -> DateViewHolder(
                inflater.inflate(
                    R.layout.item_messages_date,
                    parent,
                    false
                )
            )

            VIEW_TYPE_SENDER_ITEM -> SenderViewHolder(
                inflater.inflate(
                    R.layout.item_chat_user,
                    parent,
                    false
                )
            )

            VIEW_TYPE_PADDING_ITEM -> PaddingViewHolder(
                inflater.inflate(
                    R.layout.item_padding,
                    parent,
                    false
                )
            )

            else -> throw IllegalArgumentException("Unsupported view type $viewType")
        }
    }

    override fun getItemViewType(position: Int): Int {
        if (position >= 0 && position < itemCount) {
            val item = getItem(position)
            if (item is ReceivedMessage) {
                return VIEW_TYPE_RECEIVED_MESSAGE
            } else if (item is SentMessage) {
                return VIEW_TYPE_SENT_MESSAGE
            } else if (item is DateItem) {
                return VIEW_TYPE_DATE_ITEM
            } else if (item is SenderItem) {
                return VIEW_TYPE_SENDER_ITEM
            } else if (item is PaddingItem) {
                return VIEW_TYPE_PADDING_ITEM
            } else {
                throw IllegalArgumentException("Unsupported item type $chatItems[position]")
            }
        } else {
            // RecyclerView may ask about positions outside the list; -1 marks them rather than
            // throwing.
            return -1
        }
    }

    override fun getItemCount(): Int {
        return chatItems.size
    }

    private fun getItem(position: Int): ChatItem {
        return chatItems[position]
    }

    /**
     * Returns the number of rows inserted, after merging with the previous batch.
     */
    fun addMessages(messages: List<MessageEntity>): Int {
        var prevSize = chatItems.size
        var addedMessagesCount = 0

        for ((i, messageEntity) in messages.withIndex()) {
            val createdDate = messageEntity.createdDate ?: System.currentTimeMillis()
            // Rounds down to a UTC day and a ten-minute slot, e.g. 90,100,000 ms gives date
            // 86,400,000 and time 90,000,000.
            val date = createdDate - createdDate % ONE_DAY_MILLIS
            val time = createdDate - createdDate % TIME_INTERVAL

            // Strictly greater: a message in an already-headed or earlier bucket gets no header.
            if (date > prevDate) {
                val dateItem = DateItem(date, false)
                chatItems.add(dateItem)
                addedMessagesCount++
                prevDate = date
            }
            if (time > prevTime) {
                val timeItem = DateItem(time, true)
                chatItems.add(timeItem)
                addedMessagesCount++
                prevTime = time
            }

            // TextUtils.equals treats two nulls as equal, so a null sender with no current account
            // is shown as sent.
            val isCurrentUser = TextUtils.equals(messageEntity.senderId, userId)
            val messageItem: ChatItem =
                if (isCurrentUser) SentMessage(messageEntity.text) else ReceivedMessage(
                    messageEntity.text
                )
            chatItems.add(messageItem)
            addedMessagesCount++
            messagesCount++

            if (i == messages.size - 1 || messages[i + 1].senderId != messageEntity.senderId) {
                // last message or different sender - add sender or padding item
                if (isCurrentUser) {
                    // Own runs end with blank padding instead of a sender row, since no name or
                    // avatar is shown for the current user.
                    val paddingItem = PaddingItem()
                    chatItems.add(paddingItem)
                } else {
                    val senderItem = SenderItem(messageEntity.senderId, messageEntity.senderName)
                    chatItems.add(senderItem)
                }
                addedMessagesCount++
            }
        }
        if (messages.isNotEmpty()) {
            // When a new batch continues the previous batch's sender, that batch's trailing sender
            // or padding row is removed so the run is not split; the new batch supplies its own
            // closing row.
            if (prevSize != 0 && prevSenderId == messages.first().senderId) {
                chatItems.removeAt(prevSize - 1)
                // The decremented start makes the notified range begin at the freed slot, covering
                // the replaced row.
                prevSize--
                addedMessagesCount--
            }
            // Only the last sender is kept, which is all the merge check above needs.
            prevSenderId = messages.last().senderId

            notifyItemRangeInserted(prevSize, addedMessagesCount)
        }

        return addedMessagesCount
    }

    private class ReceivedMessageHolder(itemView: View) : ViewHolder(itemView) {
        val messageTextView: TextView = itemView.findViewById(R.id.messageView)
    }

    private class SentMessageHolder(itemView: View) : ViewHolder(itemView) {
        val messageTextView: TextView = itemView.findViewById(R.id.messageView)
    }

    private class SenderViewHolder(itemView: View) : ViewHolder(itemView) {
        val nameTextView: TextView = itemView.findViewById(R.id.senderName)
        val avatarImageView: ImageView = itemView.findViewById(R.id.senderAvatar)

    }

    private class DateViewHolder(itemView: View) : ViewHolder(itemView) {
        val dateTextView: TextView = itemView.findViewById(R.id.dateTextView)

    }

    private class PaddingViewHolder(itemView: View) : ViewHolder(itemView)

    private interface ChatItem

    private class ReceivedMessage(val message: String?) : ChatItem

    private class SentMessage(val message: String?) : ChatItem

    private class SenderItem(val id: String?, val name: String?) : ChatItem

    /**
     * time true means a ten-minute time header, false means a day header; this selects the
     * formatter in onBindViewHolder.
     */
    private class DateItem(val date: Long, val time: Boolean) : ChatItem

    private class PaddingItem : ChatItem
}
