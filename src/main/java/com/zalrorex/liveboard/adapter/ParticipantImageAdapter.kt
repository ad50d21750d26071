/*
 * Shows up to three participant avatars in a RecyclerView. When there are more contacts, a fourth
 * item shows a counter of the rest. Assigning listItems refreshes the whole list, and every item,
 * avatar or counter, reports taps through the same Listener.onClick, which carries no argument.
 */
package com.zalrorex.liveboard.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.persistence.room.entity.ContactEntity
import com.zalrorex.liveboard.util.image.createParticipantDefaultIconByStringRedesign
import com.zalrorex.liveboard.util.image.createParticipantDefaultIconRedesign
import com.zalrorex.liveboard.widget.redesign.avatar.BorderAvatarView

class ParticipantImageAdapter: RecyclerView.Adapter<ParticipantImageAdapter.ParticipantImageHolder>() {

    /**
     * Each assignment triggers a full notifyDataSetChanged, so a new list must be assigned for
     * changes to show.
     */
    var listItems: List<ContactEntity> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var listener: Listener? = null

    companion object {
        private const val MAX_PARTICIPANTS_COUNT = 3
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantImageHolder {
        val from = LayoutInflater.from(parent.context)

        return ParticipantImageHolder(
            from.inflate(R.layout.participant_image_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ParticipantImageHolder, position: Int) {
        // Positions 0 to 2 bind contacts; position 3 exists only when getItemCount adds the
        // counter.
        if (position < MAX_PARTICIPANTS_COUNT) {
            holder.bind(listItems[position])
        } else {
            holder.bindCounter()
        }
    }

    override fun getItemCount(): Int {
        // Example: five contacts give four items, and two contacts give two.
        return if (listItems.size > MAX_PARTICIPANTS_COUNT) {
            //show max 4 items - 3 participants and one counter
            MAX_PARTICIPANTS_COUNT + 1
        } else {
            listItems.size
        }
    }

    interface Listener {
        fun onClick()
    }

    inner class ParticipantImageHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var image: BorderAvatarView = itemView.findViewById(R.id.participant_avatar)

        fun bind(item: ContactEntity) {
            // Passes the contact's image URL together with a default icon built from the contact's
            // name.
            image.setAvatarImage(
                item.imageUrl,
                createParticipantDefaultIconRedesign(image.context, item.name)
            )
            itemView.setOnClickListener {
                listener?.onClick()
            }
        }

        fun bindCounter() {
            // With five contacts the counter is 2, the number of contacts not drawn as avatars.
            val count = listItems.size - MAX_PARTICIPANTS_COUNT
            val counter = itemView.context.getString(R.string.invisible_participants_count, count)
            image.setAvatarImage(
                null,
                createParticipantDefaultIconByStringRedesign(image.context, counter)
            )
            itemView.setOnClickListener {
                listener?.onClick()
            }
        }
    }
}
