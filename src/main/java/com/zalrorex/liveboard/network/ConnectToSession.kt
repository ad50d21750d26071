/*
 * Downloads pages, actions, participants and messages concurrently, returns the first failed
 * result, and on full success stores the last active page number and connects listeners.
 */
package com.zalrorex.liveboard.network

import com.zalrorex.liveboard.domain.manager.UiResponse
import com.zalrorex.liveboard.util.LogUtils

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun SessionManager.connectToSession(): UiResponse {
    LogUtils.log("Starting to download initial data", SessionManager::class.java)
    // coroutineScope returns only after all four async jobs finish; an exception in one cancels
    // the others.
    return coroutineScope {
        val pagesResultAsync = async { downloadPagesJob() }
        val actionsResultAsync = async { downloadActionsJob() }
        val participantsResultAsync = async { downloadParticipantJob() }
        val messagesResultAsync = async { downloadMessagesJob() }
        val pagesResult = pagesResultAsync.await()
        val actionsResult = actionsResultAsync.await()
        val participantsResult = participantsResultAsync.await()
        val messagesResult = messagesResultAsync.await()
        // Checked in fixed order, so when several downloads fail only the earliest failure in this
        // chain is returned.
        if (!pagesResult.success) {
            pagesResult
        } else if (!actionsResult.success) {
            actionsResult
        } else if (!participantsResult.success) {
            participantsResult
        } else if (!messagesResult.success) {
            messagesResult
        } else {
            // Reached only when all four downloads succeeded.
            LogUtils.log("Downloading initial data finished", SessionManager::class.java)
            tempActivePageNumber = actionManager.getLastActivePageNumber(drawingId)
            connectListeners()
            UiResponse(success = true)
        }
    }
}
