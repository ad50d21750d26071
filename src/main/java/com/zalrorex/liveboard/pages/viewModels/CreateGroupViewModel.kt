/*
 * Keeps the picks for a new group in two stages: chip lists for the current picks of contacts and
 * emails, and list lists that gather chips through addAllChipsToList. The getters return the live
 * mutable lists, so callers can change this state directly.
 */
package com.zalrorex.liveboard.pages.viewModels

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import com.zalrorex.liveboard.persistence.room.entity.ContactEntity

@StabilityInferred(parameters = 0)
class CreateGroupViewModel: ViewModel() {

    private val chipContactsList: MutableList<ContactEntity> = mutableListOf()

    fun getChipContacts() = chipContactsList

    private val listContactsList: MutableList<ContactEntity> = mutableListOf()

    fun getListContacts() = listContactsList

    private val chipEmailsList: MutableList<String> = mutableListOf()

    fun getChipEmails() = chipEmailsList

    private val listEmailsList: MutableList<String> = mutableListOf()

    fun getListEmails() = listEmailsList

    /**
     * Checks only the chip lists; the collected list lists are ignored.
     */
    fun isListsEmpty(): Boolean {
        return chipContactsList.isEmpty() && chipEmailsList.isEmpty()
    }

    fun addChipContact(contact: ContactEntity) {
        // Duplicates are not checked here, so the same contact can be added twice.
        chipContactsList.add(contact)
    }

    fun removeChipContact(contact: ContactEntity) {
        // Removes only the first element equal to the contact.
        chipContactsList.remove(contact)
    }

    fun removeAllChipContacts() {
        chipContactsList.clear()
    }

    fun addAllChipsToList(chipContacts: List<ContactEntity>, chipEmails: List<String>) {
        // Skips items already present by equality, so merging chips [a, b] into a list holding [b]
        // gives [b, a].
        chipContacts.forEach { if (!listContactsList.contains(it)) listContactsList.add(it) }
        chipEmails.forEach { if (!listEmailsList.contains(it)) listEmailsList.add(it) }
    }

    fun addChipEmail(email: String) {
        chipEmailsList.add(email)
    }

    fun removeChipEmail(email: String) {
        chipEmailsList.remove(email)
    }

    fun removeAllChipEmails() {
        chipEmailsList.clear()
    }
}
