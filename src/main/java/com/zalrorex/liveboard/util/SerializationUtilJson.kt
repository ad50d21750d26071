package com.zalrorex.liveboard.util

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json

/**
 * The [defaultJsonConfiguration], for callers that ask for it as a function. Kept out of
 * SerializationUtil.kt, whose facade already has the property's getter under this name.
 */
fun getDefaultJsonConfiguration(): Json = defaultJsonConfiguration

/**
 * Decodes [input] with [json]; a failure is logged and gives null.
 */
fun <T> decodeToObject(input: String, deserializer: DeserializationStrategy<T>, json: Json): T? {
    return try {
        json.decodeFromString(deserializer, input)
    } catch (e: Exception) {
        BasicLogUtils.log(input, "DecodeToObject")
        BasicLogUtils.logException(e)
        null
    }
}

/**
 * Encodes [t] with [json]; a failure is logged and gives null.
 */
fun <T> encodeToJson(t: T, serializer: SerializationStrategy<T>, json: Json): String? {
    return try {
        json.encodeToString(serializer, t)
    } catch (e: Exception) {
        BasicLogUtils.logException(e)
        null
    }
}
