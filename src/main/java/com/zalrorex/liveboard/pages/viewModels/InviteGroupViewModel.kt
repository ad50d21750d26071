package com.zalrorex.liveboard.pages.viewModels

import androidx.lifecycle.ViewModel
import com.zalrorex.liveboard.persistence.room.entity.ContactEntity

class InviteGroupViewModel : ViewModel() {

    private val _chipContacts = mutableListOf<ContactEntity>()
    private val _listContacts = mutableListOf<ContactEntity>()
    private val _chipEmails = mutableListOf<String>()
    private val _listEmails = mutableListOf<String>()

    /**
     * These getters return the backing lists themselves, so holders see later adds, removes and
     * clears.
     */
    val chipContacts: List<ContactEntity>
        get() = _chipContacts

    val listContacts: List<ContactEntity>
        get() = _listContacts

    val chipEmails: List<String>
        get() = _chipEmails

    val listEmails: List<String>
        get() = _listEmails

// Method to check if both chip lists are empty
    fun isListsEmpty(): Boolean {
        // Only the chip lists are checked. Entries in listContacts or listEmails do not count.
        return _chipContacts.isEmpty() && _chipEmails.isEmpty()
    }

// Method to add a contact to the chip list
    fun addChipContact(contact: ContactEntity) {
        // Duplicates are not rejected, so adding the same contact twice gives two chips.
        _chipContacts.add(contact)
    }

    // Method to remove a contact from the chip list
    fun removeChipContact(contact: ContactEntity) {
        // Removes only the first equal entry and does nothing when absent. The same applies to the
        // other remove methods.
        _chipContacts.remove(contact)
    }

    // Method to add an email to the chip list
    fun addChipEmail(email: String) {
        _chipEmails.add(email)
    }

    // Method to remove an email from the chip list
    fun removeChipEmail(email: String) {
        _chipEmails.remove(email)
    }

    // Method to remove an email from the list list
    fun removeListEmail(email: String) {
        _listEmails.remove(email)
    }

    // Method to clear invite lists
    fun clearLists() {
        _listEmails.clear()
        _listContacts.clear()
        _chipContacts.clear()
        _chipEmails.clear()
    }
}
