/*
 * Room type converter that stores BoardConfiguration as JSON text and reads it back, using the
 * shared default Json configuration both ways.
 */
package com.zalrorex.liveboard.persistence.room.entity

import androidx.room.TypeConverter

import com.zalrorex.liveboard.persistence.models.BoardConfiguration
import com.zalrorex.liveboard.util.decodeToObject
import com.zalrorex.liveboard.util.encodeToJson
import com.zalrorex.liveboard.util.getDefaultJsonConfiguration

import kotlinx.serialization.builtins.nullable

/**
 * Converter used for translating between [BoardConfiguration] and String.
 * [TypeConverter] annotation is crucial here!
 */
class BoardConfigurationConverter {

    @TypeConverter
    fun fromBoardConfiguration(value: BoardConfiguration): String {
        // A null result from encoding throws, so the write fails instead of storing no text.
        return encodeToJson(value, BoardConfiguration.serializer(), getDefaultJsonConfiguration()) ?: throw IllegalArgumentException("${BoardConfiguration::class} conversion failed")
    }

    @TypeConverter
    fun toBoardConfiguration(jsonValue: String): BoardConfiguration {
        // With the nullable serializer, a stored JSON null decodes to null, which is then replaced
        // by a default BoardConfiguration.
        return decodeToObject(jsonValue, BoardConfiguration.serializer().nullable, getDefaultJsonConfiguration())
            ?: BoardConfiguration()
    }
}
