/*
 * Converts between objects, JSON text, JsonElement trees and plain Kotlin values with
 * kotlinx.serialization. Encoding and decoding use the lenient shared configuration by default.
 * They log any exception and return null, so callers check for null instead of catching.
 * convertToMap chains these steps: it encodes an object, decodes the text as a map of elements,
 * then turns each element into plain values.
 */
package com.zalrorex.liveboard.util

import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

/**
 * Default lenient [Json] configuration
 */
val defaultJsonConfiguration = Json(builderAction = {
    isLenient = true
    ignoreUnknownKeys = true
    explicitNulls = false
    coerceInputValues = true
    encodeDefaults = true
})

inline fun <reified T : Any> T.encodeToJson(jsonConfig: Json = defaultJsonConfiguration): String? {
    return encodeToJson(serializer(), jsonConfig)
}

fun <T> T.encodeToJson(serializer: KSerializer<T>, jsonConfig: Json = defaultJsonConfiguration): String? {
    return try {
        jsonConfig.encodeToString(serializer, this)
    } catch (e: Exception) {
        BasicLogUtils.logException(e)
        null
    }
}

inline fun <reified T : Any> T.convertToMap(jsonConfig: Json = defaultJsonConfiguration): Map<String, Any>? {
    val json = encodeToJson(jsonConfig)
    // Top-level values that convert to null, such as a JSON null, become Unit because the map
    // holds non-null values. With explicitNulls off, null properties are left out of the encoded
    // text before this step.
    return json?.decodeToObject<Map<String, JsonElement>>(jsonConfig)
        ?.mapValues { it.value.toAny() ?: Unit }
}



/**
 * Convert json [String] to an object
 */
inline fun <reified T : Any> String.decodeToObject(jsonConfig: Json = defaultJsonConfiguration): T? {
    return decodeToObject(serializer(), jsonConfig)
}

fun <T> String.decodeToObject(serializer: KSerializer<T>, jsonConfig: Json = defaultJsonConfiguration): T? {
    return try {
        jsonConfig.decodeFromString(serializer, this)
    } catch (e: Exception) {
        BasicLogUtils.log(this, "DecodeToObject")
        BasicLogUtils.logException(e)
        null
    }
}


/**
 * Convert Json to [Any]
 */
fun JsonElement.toAny(): Any? = when (this) {
    is JsonPrimitive -> toAny()
    is JsonArray -> toList()
    is JsonObject -> toMap()
    else -> null
}

/**
 * Quoted values stay strings even when they look numeric. Otherwise the narrowest type wins, so 7
 * becomes Int, 3000000000 becomes Long and 1.5 becomes Double. A JSON null matches none of these
 * and yields null.
 */
private fun JsonPrimitive.toAny(): Any? = when {
    isString -> content
    booleanOrNull != null -> boolean
    intOrNull != null -> int
    longOrNull != null -> long
    doubleOrNull != null -> double
    else -> null
}

private fun JsonArray.toList(): List<Any?> = map { it.toAny() }
private fun JsonObject.toMap(): Map<String, Any?> = mapValues { it.value.toAny() }


/**
 * Convert Any to [JsonElement]
 */
fun Any?.toJsonElement(): JsonElement = when (this) {
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is String -> JsonPrimitive(this)
    is Array<*> -> this.toJsonArray()
    is List<*> -> this.toJsonArray()
    is Map<*, *> -> this.toJsonObject()
    is JsonElement -> this
    else -> JsonNull
}

private fun Array<*>.toJsonArray() = JsonArray(map { it.toJsonElement() })
private fun List<*>.toJsonArray() = JsonArray(map { it.toJsonElement() })
/**
 * Keys are turned into text with toString, so distinct keys with the same text collapse and the
 * later entry wins. Values that toJsonElement does not recognise become JsonNull.
 */
fun Map<*, *>.toJsonObject() = JsonObject(map { it.key.toString() to it.value.toJsonElement() }.toMap())
