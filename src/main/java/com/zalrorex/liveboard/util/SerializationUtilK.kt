/*
 * Converts objects to JSON text and back through one shared Jackson mapper with the Kotlin module;
 * each method logs any exception through LogUtils and returns null rather than throwing.
 */
package com.zalrorex.liveboard.util

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

object SerializationUtilK {
    private val mapper: ObjectMapper = jacksonObjectMapper()

    fun convertToJson(any: Any): String? {
        try {
            return mapper.writeValueAsString(any)
        } catch (e: Exception) {
            LogUtils.logException(e)
            return null
        }
    }

    fun <T : Any> convertToObject(json: String, clazz: Class<T>): T? {
        try {
            return mapper.readValue(json, clazz)
        } catch (e: Exception) {
            LogUtils.logException(e)
            return null
        }
    }

    /**
     * Takes a TypeReference so generic targets, such as a list of some class, keep their element
     * type, which a plain Class cannot carry.
     */
    fun <T : Any> convertToObject(json: String, typeReference: TypeReference<T>): T? {
        try {
            return mapper.readValue(json, typeReference)
        } catch (e: Exception) {
            LogUtils.logException(e)
            return null
        }
    }
}
