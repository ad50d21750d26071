/*
 * Passes an uploaded action to the action consumer, if one is set; an ActivePageAction is never
 * forwarded.
 */
package com.zalrorex.liveboard.domain.manager

import com.zalrorex.liveboard.actions.Action
import com.zalrorex.liveboard.actions.ActivePageAction

internal suspend fun SessionManager.handleUploadedAction(action: Action) {
    if (action !is ActivePageAction)
        actionConsumer?.onUploaded(action)
}
