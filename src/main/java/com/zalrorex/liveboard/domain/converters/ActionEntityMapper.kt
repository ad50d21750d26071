/*
 * Converts actions to and from Room rows, where the action body is stored as a JSON string and
 * separate columns hold the id, drawing, page, creator, order, time and image file name. Reading
 * decodes the JSON, then overwrites the decoded fields with the column values. Writing encodes the
 * action without its createdTime, which goes in its own column instead.
 */
package com.zalrorex.liveboard.domain.converters

import com.zalrorex.liveboard.actions.Action
import com.zalrorex.liveboard.actions.ActionFactory
import com.zalrorex.liveboard.actions.DrawingAction
import com.zalrorex.liveboard.actions.DrawingActionImage
import com.zalrorex.liveboard.actions.UnsupportedDrawingAction
import com.zalrorex.liveboard.actions.mappers.toAction
import com.zalrorex.liveboard.actions.mappers.toActionDto
import com.zalrorex.liveboard.domain.serializers.decodeToActionDto
import com.zalrorex.liveboard.domain.serializers.encodeToJson
import com.zalrorex.liveboard.persistence.room.entity.ActionEntity

internal fun ActionEntity.toAction(): Action {
    // Throws when data is null or blank: convertToAction returns null for a blank string, and !!
    // rejects it.
    return data?.convertToAction()!!.apply {
        id = actionId
        creatorId = this@toAction.creatorId
        drawingId = this@toAction.drawingId
        createdTime = this@toAction.createdTime
        order = this@toAction.order
        pageNumber = this@toAction.pageNumber
        if (this is DrawingAction) this.ensureNunNullPaint()
        if (this is DrawingActionImage) imageFileName = this@toAction.imageFileName
    }
}

internal fun Action.toActionEntity(uploaded: Boolean): ActionEntity {
    val realCreatedTime = this.createdTime

    // createdTime is cleared only while encoding so that the JSON leaves it out, then restored on
    // the action; a null time is stored as the current time.
    this.createdTime = null
    val jsonData = toActionJsonData()
    this.createdTime = realCreatedTime

    return ActionEntity(
        id = 0,
        actionId = id!!,
        drawingId = drawingId!!,
        pageNumber = pageNumber!!,
        creatorId = creatorId,
        type = name,
        order = order!!,
        data = jsonData,
        createdTime = realCreatedTime ?: System.currentTimeMillis(),
        uploaded = uploaded,
        imageFileName = (this as? DrawingActionImage)?.imageFileName
    )
}

internal fun Action.toActionJsonData(): String? {
    return if (this is UnsupportedDrawingAction) {
        this.jsonData
    } else {
        // Unsupported actions are written back from their kept raw JSON, so data that could not be
        // decoded is stored unchanged.
        this.toActionDto().encodeToJson()
    }
}

// Data that cannot be decoded is kept as raw JSON in an UnsupportedDrawingAction
internal fun String.convertToAction(): Action? = if (isBlank())
    null
else decodeToActionDto()?.toAction() ?: (ActionFactory.newAction(UnsupportedDrawingAction::class.java) as UnsupportedDrawingAction).apply {
    jsonData = this@convertToAction
}
