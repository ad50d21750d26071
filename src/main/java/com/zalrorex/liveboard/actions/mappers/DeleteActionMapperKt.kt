/*
 * Maps delete actions to and from their DTO, copying only the shared header fields; the domain
 * object is built with deserialized set to false.
 */
package com.zalrorex.liveboard.actions.mappers

import com.zalrorex.liveboard.actions.DeleteAction
import com.zalrorex.liveboard.network.data.actions.DeleteActionDto

fun DeleteAction.toDeleteActionDto(): DeleteActionDto =
    DeleteActionDto().apply {
        copyTo(this)
    }

fun DeleteActionDto.toDeleteAction(): DeleteAction =
    DeleteAction(false).apply {
        copyTo(this)
    }
