/*
 * Shows one RecyclerView list built from two backing lists: contacts come first, then plain email
 * strings, and any position past the contact count maps into the email list. The add methods
 * reject duplicates, matching contacts by id and emails by exact string, and then send insert
 * notifications at the matching combined positions. Each row's remove button calls removeItem,
 * which updates the right list, reports the removed value to the Listener and notifies the
 * removal. Contact rows load their avatar through Coil.
 */
package com.zalrorex.liveboard.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.LoadRequestBuilder
import coil.size.Scale
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.persistence.entity.ContactEntity
import com.zalrorex.liveboard.util.CoilCircleTransformation

class AddedContactAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val contacts: MutableList<ContactEntity> = mutableListOf()
    private val emails: MutableList<String> = mutableListOf()

    var listener: Listener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_CONTACT -> ContactViewHolder(inflater.inflate(R.layout.item_added_contact, parent, false))
            VIEW_TYPE_EMAIL -> EmailViewHolder(inflater.inflate(R.layout.item_added_email, parent, false))
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder) {
            is ContactViewHolder -> {
                holder.bind(contacts[position])
            }
            is EmailViewHolder -> {
                // Email rows start after all contacts, so with 3 contacts position 4 reads
                // emails[1].
                holder.bind(emails[position - contacts.size])
            }
        }

    }

    override fun getItemCount(): Int {
        return contacts.size + emails.size
    }

    override fun getItemViewType(position: Int): Int {
        // Contacts fill positions 0 until contacts.size, and onBindViewHolder and removeItem rely
        // on this same split.
        return if (position < contacts.size) {
            VIEW_TYPE_CONTACT
        } else {
            VIEW_TYPE_EMAIL
        }
    }

    /**
     * Returns false with no change when a contact with the same id is already present. Inserting
     * at contacts.size - 1 in the combined list also shifts every email row down by one, which
     * this single insert notification covers.
     */
    fun addContact(contact: ContactEntity): Boolean {
        for (addedContact in contacts) {
            if (contact.id == addedContact.id) {
                return false
            }
        }
        contacts.add(contact)
        notifyItemInserted(contacts.size - 1)
        return true
    }

    /**
     * Each candidate is checked against this.contacts, which grows during the loop, so a repeated
     * id inside contactsToAdd is dropped as well.
     */
    fun addContacts(contactsToAdd: List<ContactEntity>) {
        val oldCapacity = this.contacts.size
        for (contact in contactsToAdd) {
            var add = true
            for (addedContact in this.contacts) {
                if (contact.id == addedContact.id) {
                    add = false
                    break
                }
            }
            if (add) {
                this.contacts.add(contact)
            }
        }
        // All appended contacts get one range notification: 2 before and 5 after notifies 3 items
        // starting at position 2. Nothing is notified when every contact was a duplicate.
        val newCapacity = this.contacts.size
        if (oldCapacity != newCapacity) {
            notifyItemRangeInserted(oldCapacity, newCapacity - oldCapacity)
        }
    }

    fun addEmail(email: String) {
        for (addedEmail in emails) {
            if (email == addedEmail) {
                return
            }
        }
        emails.add(email)
        // The new email always becomes the last row of the combined list, after every contact.
        notifyItemInserted(contacts.size + emails.size - 1)
    }

    /**
     * Hands out the adapter's own backing list behind a read-only type, so later adds and removals
     * show through it.
     */
    fun getContacts(): List<ContactEntity> {
        return contacts
    }

    fun getEmails(): List<String> {
        return emails
    }

    /**
     * The position is in the combined list. The listener runs after the item has left its list but
     * before notifyItemRemoved.
     */
    private fun removeItem(position: Int) {
        if (position < contacts.size) {
            val contactRemoved = contacts.removeAt(position)
            listener?.onContactRemoved(contactRemoved)
        } else {
            val emailRemoved = emails.removeAt(position - contacts.size)
            listener?.onEmailRemoved(emailRemoved)
        }
        notifyItemRemoved(position)
    }

    inner class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatar: ImageView
        private val username: TextView
        private val email: TextView
        private val removeButton: ImageButton

        init {
            avatar = itemView.findViewById(R.id.avatar)
            username = itemView.findViewById(R.id.username)
            email = itemView.findViewById(R.id.email)
            removeButton = itemView.findViewById(R.id.remove_button)
            removeButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // adapterPosition is negative when the holder no longer has a bound position,
                    // for example while its removal is animating, so such clicks are ignored.
                    val adapterPosition = adapterPosition
                    if (adapterPosition < 0) {
                        return
                    }
                    removeItem(adapterPosition)
                }
            })
        }

        fun bind(contact: ContactEntity) {
            username.text = contact.name
            email.text = contact.email
            // A null or empty imageUrl loads the default drawable directly. Otherwise the URL is
            // loaded, filled to the view, with the default image shown as a placeholder. Both
            // paths pass through CoilCircleTransformation.
            if (contact.imageUrl.isNullOrEmpty()) {
                val loader = Coil.imageLoader(avatar.context)
                val builder = LoadRequestBuilder(avatar.context).data(R.drawable.default_profile_image).target(avatar)
                builder.transformations(CoilCircleTransformation())
                loader.execute(builder.build())
            } else {
                val loader = Coil.imageLoader(avatar.context)
                val builder = LoadRequestBuilder(avatar.context).data(contact.imageUrl).target(avatar)
                builder.scale(Scale.FILL)
                builder.transformations(CoilCircleTransformation())
                builder.placeholder(R.drawable.default_profile_image)
                loader.execute(builder.build())
            }
        }
    }

    inner class EmailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val emailTextView: TextView
        private val removeButton: ImageButton

        init {
            emailTextView = itemView.findViewById(R.id.email)
            removeButton = itemView.findViewById(R.id.remove_button)
            removeButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // A negative position means the row is already detached from the data, so the
                    // click is dropped.
                    val adapterPosition = adapterPosition
                    if (adapterPosition < 0) {
                        return
                    }
                    removeItem(adapterPosition)
                }
            })
        }

        fun bind(email: String) {
            emailTextView.text = email
        }
    }

    /**
     * Called from removeItem with the value that was just removed.
     */
    interface Listener {
        fun onContactRemoved(contact: ContactEntity)
        fun onEmailRemoved(email: String)
    }

    /**
     * Any other view type makes onCreateViewHolder throw.
     */
    companion object {
        private const val VIEW_TYPE_CONTACT = 1
        private const val VIEW_TYPE_EMAIL = 2
    }
}
