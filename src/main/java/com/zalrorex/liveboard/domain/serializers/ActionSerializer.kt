/*
 * Converts drawing actions between ActionDto objects, JSON strings and key-value maps, all through
 * one Json instance whose polymorphic module lists the known action subclasses. A map is turned
 * into a JSON object and decoded. Any exception there falls back to an UnsupportedDrawingActionDto
 * that keeps the id, page, creation time, creator and raw JSON instead of losing the action. The
 * reverse path encodes to JSON and reads it back as a map of JsonElements converted to plain
 * values.
 */
package com.zalrorex.liveboard.domain.serializers

import com.zalrorex.liveboard.network.data.actions.ActionDto
import com.zalrorex.liveboard.network.data.actions.ClearActionV2Dto
import com.zalrorex.liveboard.network.data.actions.DrawingActionArrowDto
import com.zalrorex.liveboard.network.data.actions.DrawingActionEraseV2Dto
import com.zalrorex.liveboard.network.data.actions.DrawingActionEraseV3Dto
import com.zalrorex.liveboard.network.data.actions.DrawingActionFormulaDto
import com.zalrorex.liveboard.network.data.actions.DrawingActionLockedImageDto
import com.zalrorex.liveboard.network.data.actions.DrawingActionOvalDto
import com.zalrorex.liveboard.network.data.actions.DrawingActionPathShapeDto
import com.zalrorex.liveboard.network.data.actions.UnsupportedDrawingActionDto
import com.zalrorex.liveboard.util.BasicLogUtils
import com.zalrorex.liveboard.util.decodeToObject
import com.zalrorex.liveboard.util.encodeToJson
import com.zalrorex.liveboard.util.toAny
import com.zalrorex.liveboard.util.toJsonObject
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

private const val KEY_ACTION_ID = "id"
private const val KEY_ACTION_PAGE_NUMBER = "pageNumber"
private const val KEY_ACTION_CREATED_TIME = "createdTime"
private const val KEY_ACTION_CREATOR_ID = "creatorId"
private const val FILE_NAME = "ActionConverters.kt"

/**
 * The polymorphic ActionDto serializer can only handle the subclasses registered here; a new
 * action type must be added to this list.
 */
private val actionSerializersModule = SerializersModule {
    polymorphic(ActionDto::class) {
        subclass(ClearActionV2Dto::class, ClearActionV2Dto.serializer())
        subclass(DrawingActionEraseV2Dto::class, DrawingActionEraseV2Dto.serializer())
        subclass(DrawingActionEraseV3Dto::class, DrawingActionEraseV3Dto.serializer())
        subclass(DrawingActionArrowDto::class, DrawingActionArrowDto.serializer())
        subclass(DrawingActionFormulaDto::class, DrawingActionFormulaDto.serializer())
        subclass(DrawingActionOvalDto::class, DrawingActionOvalDto.serializer())
        subclass(DrawingActionPathShapeDto::class, DrawingActionPathShapeDto.serializer())
        subclass(DrawingActionLockedImageDto::class, DrawingActionLockedImageDto.serializer())
    }
}

/**
 * Each JSON object names its subclass under the "@" key; unknown keys are skipped and lenient
 * parsing is on, so extra fields in stored actions do not break decoding.
 */
private val jsonConfiguration: Json = Json {
    isLenient = true
    ignoreUnknownKeys = true
    classDiscriminator = "@"
    serializersModule = actionSerializersModule
}

fun String.decodeToActionDto(): ActionDto? {
    return decodeToObject(
        input = this,
        deserializer = ActionDto.serializer(),
        json = jsonConfiguration
    )
}

/**
 * Returns null if encoding or re-reading gives null; values that toAny() turns into null are
 * stored as Unit, so the map never holds a null value.
 */
fun ActionDto.convertToMap(): Map<String, Any?>? {
    val jsonString = encodeToJson(
        t = this,
        serializer = ActionDto.serializer(),
        json = jsonConfiguration
    )
    return jsonString?.let {
        decodeToObject(
            input = it,
            deserializer = MapSerializer(String.serializer(), JsonElement.serializer()),
            json = jsonConfiguration
        )
    }?.mapValues { it.value.toAny() ?: Unit }
}

fun ActionDto.encodeToJson(): String? {
    return encodeToJson(
        t = this,
        serializer = ActionDto.serializer(),
        json = jsonConfiguration
    )
}

/**
 * Only a thrown exception triggers the unsupported-action fallback; if decodeToObject returns null
 * without throwing, null is returned.
 */
fun Map<*, *>.convertToAction(): ActionDto? {
    return try {
        val actionJsonObject = this.toJsonObject()
        decodeToObject(
            input = actionJsonObject.toString(),
            deserializer = ActionDto.serializer(),
            json = jsonConfiguration
        )
    } catch (e: Exception) {
        BasicLogUtils.logException(e)
        toUnsupportedAction()
    }
}

/**
 * Fields are set in order, so a failure keeps those set before it: a missing page number makes !!
 * throw, and a value that is not the cast type throws, after which the outer catch returns the
 * action with only the earlier fields filled.
 */
fun Map<*, *>.toUnsupportedAction(): UnsupportedDrawingActionDto? {
    val action = UnsupportedDrawingActionDto()
    return try {
        action.apply {
            this.id = this@toUnsupportedAction[KEY_ACTION_ID] as String?
            this.createdTime = this@toUnsupportedAction[KEY_ACTION_CREATED_TIME] as Long?
            this.pageNumber = (this@toUnsupportedAction[KEY_ACTION_PAGE_NUMBER] as Long?)!!.toInt()
            this.creatorId = this@toUnsupportedAction[KEY_ACTION_CREATOR_ID] as String?

            this.jsonData = try {
                this@toUnsupportedAction.toJsonObject().toString()
            } catch (e: Exception) {
                BasicLogUtils.log(
                    message = "Cannot convert actionMap to json. actionId = $id",
                    className = FILE_NAME
                )
                BasicLogUtils.logException(e)
                null
            }
        }
    } catch (e: Exception) {
        // The whole map is logged to show which field could not be read.
        BasicLogUtils.log(
            message = this.toString(),
            className = FILE_NAME
        )
        BasicLogUtils.logException(e)

        // the fields could not be read; return the partly filled action
        action
    }
}
