// Stands in for dev.gitlive:firebase-app and the encoding of the gitlive Kotlin Firebase SDK (not
// served here): the Firebase entry object, and decode/encode between kotlinx-serializable values and
// the plain values (maps, lists, strings, numbers, booleans) the database stores.
package dev.gitlive.firebase

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.serializer

object Firebase

private val json = Json {
    encodeDefaults = true
    ignoreUnknownKeys = true
    isLenient = true
    coerceInputValues = true
    explicitNulls = false
}

inline fun <reified T> decode(value: Any?): T = decode(serializer<T>(), value)

fun <T> decode(strategy: DeserializationStrategy<T>, value: Any?): T {
    if (strategy.descriptor.kind == StructureKind.MAP && value is List<*>) {
        throw ClassCastException("${value.javaClass.name} cannot be cast to java.util.Map")
    }
    return json.decodeFromJsonElement(strategy, toJson(value))
}

/** Plain values pass as they are; anything else goes through its kotlinx serializer. */
internal fun encode(value: Any?): Any? = when (value) {
    null, Unit -> null
    is String, is Boolean, is Number -> value
    is dev.gitlive.firebase.database.ServerValue -> value.android
    is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to encode(v) }
    is Iterable<*> -> value.map { encode(it) }
    is Array<*> -> value.map { encode(it) }
    is Enum<*> -> value.name
    is JsonElement -> fromJson(value)
    else -> fromJson(json.encodeToJsonElement(serializer(value.javaClass), value))
}

private fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is String -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJson(v) })
    is List<*> -> JsonArray(value.map { toJson(it) })
    else -> throw ClassCastException("Cannot decode ${value.javaClass.name}")
}

private fun fromJson(element: JsonElement): Any? = when (element) {
    is JsonNull -> null
    is JsonPrimitive -> when {
        element.isString -> element.content
        element.booleanOrNull != null -> element.booleanOrNull
        element.longOrNull != null -> element.longOrNull
        else -> element.content.toDouble()
    }
    is JsonObject -> element.mapValues { fromJson(it.value) }
    is JsonArray -> element.map { fromJson(it) }
}
