/*
 * Keeps the contacts picked for sharing a recording in a list that survives configuration changes.
 */
package com.zalrorex.liveboard.pages.viewModels

import androidx.lifecycle.ViewModel
import com.zalrorex.liveboard.persistence.room.entity.ContactEntity

class ShareRecordingViewModel : ViewModel() {
    private val _contacts = mutableListOf<ContactEntity>()
    /**
     * Read-only view of the same list, so it shows every add and remove.
     */
    val contacts: List<ContactEntity> = _contacts

    fun addContact(contact: ContactEntity) {
        _contacts.add(contact)
    }
    fun removeContact(contact: ContactEntity) {
        _contacts.remove(contact)
    }

    fun isListsEmpty () = _contacts.isEmpty()
}
