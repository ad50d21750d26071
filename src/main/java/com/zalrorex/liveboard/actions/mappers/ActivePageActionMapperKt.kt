/*
 * Maps active-page actions to and from their DTO: a blank target is created, and copyTo fills in
 * only the shared header fields.
 */
package com.zalrorex.liveboard.actions.mappers

import com.zalrorex.liveboard.actions.ActivePageAction
import com.zalrorex.liveboard.network.data.actions.ActivePageActionDto

internal fun ActivePageAction.toActivePageActionDto(): ActivePageActionDto =
    ActivePageActionDto().apply {
        // Here this is the new DTO, so the call can only match the outer action's
        // copyTo(ActionDto), which copies from the source into it.
        copyTo(this)
    }

internal fun ActivePageActionDto.toActivePageAction(): ActivePageAction =
    ActivePageAction(false).apply {
        copyTo(this)
    }
