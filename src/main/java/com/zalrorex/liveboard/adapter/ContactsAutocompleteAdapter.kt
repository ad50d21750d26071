package com.zalrorex.liveboard.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.view.isVisible
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.domain.manager.GroupContactManager
import com.zalrorex.liveboard.persistence.room.entity.ContactEntity
import com.zalrorex.liveboard.util.image.createParticipantDefaultIconRedesign
import com.zalrorex.liveboard.widget.redesign.avatar.AvatarView

@StabilityInferred(parameters = 0)
class ContactsAutocompleteAdapter(context: Context, val groupId: String?) : ArrayAdapter<ContactEntity>(
    context,
    R.layout.item_contact,
    ArrayList()
) {

    /**
     * An empty list is stored as a single placeholder row, so the dropdown can show the
     * no-contacts message. The initial value stays empty until the first set.
     */
    var contacts: List<ContactEntity> = emptyList()
        set(value) {
            field = if (value.isEmpty()) {
                listOf(ContactEntity(EMPTY_CONTACT_ID, ""))
            } else {
                value
            }
        }

    private val ignoredContacts: MutableSet<Long> = mutableSetOf()
    private val listFilter = ListFilter()

    override fun getCount(): Int {
        return contacts.size
    }

    override fun getItem(position: Int): ContactEntity {
        return contacts[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.member_layout, parent, false)

        val item = getItem(position)
        val nameView = view.findViewById<TextView>(R.id.full_name)
        val avatarView = view.findViewById<AvatarView>(R.id.avatar)

        // The placeholder row shows a message instead of a name and avatar.
        if (item.id != EMPTY_CONTACT_ID) {
            val defaultImage = createParticipantDefaultIconRedesign(context, item.name)
            avatarView.setAvatarImage(item.imageUrl, defaultImage)
            nameView.text = item.name
        } else {
            val message = context.resources.getString(R.string.empty_contacts_messgae)
            nameView.text = message
            avatarView.isVisible = false
        }
        // Only the placeholder row is clickable, so it consumes its own taps and can't be picked
        // as a contact.
        view.isClickable = item.id == EMPTY_CONTACT_ID
        view.findViewById<View>(R.id.email).isVisible = false
        view.findViewById<View>(R.id.end_icon).isVisible = false

        return view
    }

    override fun getFilter(): Filter {
        return listFilter
    }

    fun addIgnoreContact(contactId: Long) {
        ignoredContacts.add(contactId)
    }

    fun removeIgnoreContact(contactId: Long) {
        ignoredContacts.remove(contactId)
    }

    fun removeAllIgnores() {
        ignoredContacts.clear()
    }

    private inner class ListFilter : Filter() {
        private val lock = Any()

        /**
         * Runs off the main thread. An empty prefix yields no rows, while a search that finds
         * nothing yields the placeholder row.
         */
        override fun performFiltering(prefix: CharSequence?): FilterResults {
            val results = FilterResults()

            if (prefix == null || prefix.isEmpty()) {
                synchronized(lock) {
                    results.values = ArrayList<ContactEntity>()
                    results.count = 0
                }
            } else {
                var searchStrLowerCase = prefix.toString()

                var len = searchStrLowerCase.length
                var start = 0
                var end = len - 1
                var spaces = false

                // Strips characters at or below a space from both ends, like trim: "  ann "
                // becomes "ann". All-whitespace input becomes an empty search.
                while (start <= end) {
                    val k = if (!spaces) start else end
                    if (searchStrLowerCase[k] <= ' ') {
                        if (spaces) --end else ++start
                    } else {
                        if (!spaces) spaces = true else break
                    }
                }

                searchStrLowerCase = searchStrLowerCase.subSequence(start, end + 1).toString()
                    .lowercase()

                // Without a group, all contacts are searched; with one, only those not already in
                // it.
                var values: List<ContactEntity> = if (groupId == null) {
                    GroupContactManager(context).getContacts(searchStrLowerCase)
                } else {
                    GroupContactManager(context).getContactsNotInGroup(groupId, searchStrLowerCase)
                }
                if (ignoredContacts.isNotEmpty()) {
                    values = values.filter { it.id !in ignoredContacts }
                }

                if (values.isEmpty()) {
                    values = listOf(ContactEntity(EMPTY_CONTACT_ID, ""))
                }

                results.values = values
                results.count = values.size
            }

            return results
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            contacts = if (results.values != null) {
                results.values as List<ContactEntity>
            } else {
                ArrayList()
            }

            // A zero count comes only from an empty prefix. Even then the setter has stored the
            // placeholder row in contacts.
            if (results.count > 0) {
                notifyDataSetChanged()
            } else {
                notifyDataSetInvalidated()
            }
        }
    }

    companion object {
        /**
         * Any contact with this id is rendered as the placeholder row.
         */
        const val EMPTY_CONTACT_ID = -16L
    }
}
