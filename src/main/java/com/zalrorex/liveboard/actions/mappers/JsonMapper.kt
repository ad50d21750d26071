/*
 * Bridges org.json and kotlinx.serialization JSON objects by writing one to a string and parsing
 * that string with the other library.
 */
package com.zalrorex.liveboard.actions.mappers

import com.zalrorex.liveboard.util.decodeToObject
import com.zalrorex.liveboard.util.getDefaultJsonConfiguration
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject

/**
 * The result may be null because it comes straight from decodeToObject, which runs with the
 * default JSON configuration.
 */
fun JSONObject.toKotlinXJsonObject(): JsonObject? {
    return decodeToObject(
        input = this.toString(),
        deserializer = JsonObject.serializer(),
        json = getDefaultJsonConfiguration()
    )
}

fun JsonObject.toJSONObject(): JSONObject {
    return JSONObject(this.toString())
}
