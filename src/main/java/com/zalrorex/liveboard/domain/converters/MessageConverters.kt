/*
 * Maps a network message either to a small domain message or to a stored row, and returns null
 * when the field that target needs is missing.
 */
package com.zalrorex.liveboard.domain.converters

import com.zalrorex.liveboard.domain.data.Message
import com.zalrorex.liveboard.network.data.MessageDto
import com.zalrorex.liveboard.persistence.room.entity.MessageEntity

fun MessageDto.toMessage(): Message? {
    return Message(
        this.text ?: "",
        this.senderId ?: return null
    )
}

fun MessageDto.toMessageEntity(
    boardId: Long,
    latestOrder: Int
): MessageEntity? {
    return MessageEntity(
        id = this.id ?: return null,
        boardId = boardId,
        senderId = this.senderId,
        senderName = this.sender,
        text = this.text,
        order = latestOrder,
        createdDate = this.createdTime
    )
}
