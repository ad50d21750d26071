package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.actions.Action
import com.zalrorex.liveboard.actions.ActivePageAction

private suspend fun SessionManager.notifyUploaded(action: Action) {
    // Active page actions are never reported as uploaded; nothing happens without a consumer.
    if (action !is ActivePageAction)
        actionConsumer?.onUploaded(action)
}
