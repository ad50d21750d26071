/*
 * Maps clear actions in both directions and keeps the variant: a V2 source yields a V2 target, any
 * other source yields the base type, and only shared fields are copied.
 */
package com.zalrorex.liveboard.actions.mappers

import com.zalrorex.liveboard.actions.ClearAction
import com.zalrorex.liveboard.actions.ClearActionV2
import com.zalrorex.liveboard.network.data.actions.ClearActionDto
import com.zalrorex.liveboard.network.data.actions.ClearActionV2Dto

fun ClearActionDto.toClearAction(): ClearAction =
    if (this is ClearActionV2Dto) {
        ClearActionV2(false).apply {
            copyTo(this)
        }
    } else {
        ClearAction(false).apply {
            copyTo(this)
        }
    }

internal fun ClearAction.toClearActionDto(): ClearActionDto =
    if (this is ClearActionV2) {
        ClearActionV2Dto().also {
            // Inside also, this is still the source action and it is the new DTO, so copying runs
            // from the action into the DTO.
            copyTo(it)
        }
    } else {
        ClearActionDto().also {
            copyTo(it)
        }
    }
