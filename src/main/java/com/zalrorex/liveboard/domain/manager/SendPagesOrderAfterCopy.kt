/*
 * Sends the page order after a copy by calling sendPagesOrder.
 */
package com.zalrorex.liveboard.domain.manager

private suspend fun SessionManager.sendPagesOrderAfterCopy() {
    sendPagesOrder()
}
