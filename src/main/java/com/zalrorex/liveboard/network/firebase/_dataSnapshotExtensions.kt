/*
 * Converts Firebase Realtime Database snapshots into the app's network DTOs by decoding each
 * node's value and copying the node key into the DTO's id or order. Page data comes from the
 * "data" and "orders" children, and "data" may arrive either as a keyed map or as a positional
 * list.
 */
package com.zalrorex.liveboard.network.firebase

import com.zalrorex.liveboard.network.data.MessageDto
import com.zalrorex.liveboard.network.data.PageDto
import com.zalrorex.liveboard.network.data.PagesDataDto
import com.zalrorex.liveboard.network.data.ParticipantDto
import com.zalrorex.liveboard.network.data.actions.ActionDto
import com.zalrorex.liveboard.network.data.actions.DrawingActionPointDotDto
import com.zalrorex.liveboard.network.data.actions.UnsupportedDrawingActionDto
import com.zalrorex.liveboard.util.getCurrentTimeMillis
import dev.gitlive.firebase.decode
import dev.gitlive.firebase.database.DataSnapshot

/**
 * Unsupported actions get a null order when the trimmed key is not an integer, while the else
 * branch throws NumberFormatException on such a key.
 */
fun ActionDto.updateOrder(snapshotKey: String) {
    when (this) {
        is UnsupportedDrawingActionDto -> order = snapshotKey.trim().toIntOrNull()
        // the order of point dots is not taken from the snapshot key
        is DrawingActionPointDotDto -> Unit
        else -> order = snapshotKey.toInt()
    }
}

@Suppress("UNCHECKED_CAST")
private fun DataSnapshot.getPagesData(): Map<String, PageDto>? = if (!exists) {
    null
} else {
    try {
        // attempt to parse as Map
        decode(value)
    }
    catch (e: ClassCastException) {
        // if it's not a Map, it's Array
        val pagesArray = decode<List<PageDto?>>(value)
        // Keys are list positions, so a list [null, A, B] yields {"1": A, "2": B}, with null slots
        // skipped rather than renumbered.
        pagesArray.filterNotNull().associateBy { pagesArray.indexOf(it).toString() }
    }
}

fun DataSnapshot.toMessagesDto(): List<MessageDto> {
    return children.map {
        val message = decode<MessageDto>(it.value)
        message.id = it.key
        // Missing creation times are stamped with the local clock at decode time, so decoding the
        // same snapshot twice can give different values.
        if (message.createdTime == null) {
            message.createdTime = getCurrentTimeMillis()
        }
        message
    }
}

fun DataSnapshot.toPagesDataDto(): PagesDataDto {
    val pagesData = child("data").getPagesData()
    val pagesOrder = child("orders").valueOrNull<List<Int>>()
    return PagesDataDto(pagesOrder, pagesData)
}

fun DataSnapshot.toPagesOrder(): List<Int> {
    return children.map { it.value<Int>() }
}

fun DataSnapshot.toParticipantDto(): ParticipantDto? {
    val userDto = value<ParticipantDto?>()
    return userDto?.apply {
        // A snapshot without a key makes the whole function return null through the elvis return,
        // and toParticipantsDto then drops that entry.
        key?.let {
            id = it
        } ?: return null
    }
}

private inline fun <reified T> DataSnapshot.valueOrNull(): T? = if (!exists) {
    null
} else {
    value<T>()
}

fun DataSnapshot.toParticipantsDto(): List<ParticipantDto> {
    return children.mapNotNull { it.toParticipantDto() }
}
