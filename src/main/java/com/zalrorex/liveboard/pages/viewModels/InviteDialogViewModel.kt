/*
 * Holds the state of the board invite dialog and sends its analytics events. The screen must
 * assign accountTaskExecutor and sessionTaskExecutor before createPublicLink runs, or reading them
 * throws. Share, copy and invite events go through logMixpanelEvent, which tags each one with
 * sessionId, while the cancel event tags boardId under the same key.
 */
package com.zalrorex.liveboard.pages.viewModels

import androidx.lifecycle.ViewModel
import com.zalrorex.liveboard.data.InvitationData
import com.zalrorex.liveboard.domain.AccountTaskExecutor
import com.zalrorex.liveboard.domain.SessionTaskExecutor
import com.zalrorex.liveboard.persistence.room.entity.ContactEntity
import com.zalrorex.liveboard.persistence.room.entity.ParticipantEntity
import com.zalrorex.liveboard.persistence.sharedPreferences.Account
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferences
import com.zalrorex.liveboard.persistence.sharedPreferences.AccountPreferencesFactory
import com.zalrorex.liveboard.services.MixpanelService
import kotlinx.coroutines.flow.MutableStateFlow

class InviteDialogViewModel : ViewModel() {
    lateinit var accountTaskExecutor: AccountTaskExecutor
    lateinit var sessionTaskExecutor: SessionTaskExecutor
    private val accountPreferences: AccountPreferences = AccountPreferencesFactory.accountsPreferences
    /**
     * Read once at construction, and the !! throws if no current account is stored, so this view
     * model can only be created while an account is set.
     */
    val account: Account = accountPreferences.getCurrentAccount()!!

    var isOwner = false
    var skipDeletion = false
    var serverId: String? = null
    var sessionId: String? = null
    var sessionCode: String? = null
    var sessionOwnerId: String? = null
    var boardId: Long = 0
    var viewOnly = true
    var participantsCount = 0
    var invitesCount = 0


    val isInviteButtonEnabled = MutableStateFlow(false)


    var participants = listOf<ParticipantEntity>()
    var invitedParticipants = listOf<ContactEntity>()
    var invitedEmails = listOf<String>()

    // MixPanel logs
    fun logShareButtonClick() {
        logMixpanelEvent("Board Invite Code Share Click")
    }

    fun logCopyCodeButtonClick() {
        logMixpanelEvent("Board Invite Code Copy Click")
    }

    fun logCopyPublicLinkButtonClick() {
        logMixpanelEvent("Board Invite Public Link Copy Click")
    }

    /**
     * Sends only the counts, so two emails and one contact log emailsCount 2 and contactsCount 1.
     */
    fun logInviteUser(invitationData: InvitationData) {
        val emailCount = invitationData.emails.size
        val contactCount = invitationData.contacts.size
        logMixpanelEvent(
            "Board Invite Dialog User Invite",
            params = mapOf("emailsCount" to emailCount, "contactsCount" to contactCount)
        )
    }

    fun logParticipantsClose() {
        MixpanelService.logEvent("Board Invite Dialog Cancel Click") {
            addParam("sessionId", boardId)
        }
    }

    fun createPublicLink() {
        // Does nothing unless the live session is connected, so no link request is made while
        // disconnected.
        if (!sessionTaskExecutor.sessionManager.isLiveSessionConnected()) return
        sessionTaskExecutor.createSessionPublicLink()
    }

    private fun logMixpanelEvent(event: String, params: Map<String, Int>? = null) {
        MixpanelService.logEvent(event) {
            addParam("sessionId", sessionId)
            // Null or empty params add nothing beyond sessionId.
            params?.let { if (it.isNotEmpty()) it.forEach { (k, v) -> addParam(k, v) } }
        }
    }

}
