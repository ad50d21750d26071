/*
 * Encodes and decodes a value that is either a Long or a map of string keys to string values. Each
 * direction tries the serializers in map order and treats an exception as a reason to move on to
 * the next one.
 */
package com.zalrorex.liveboard.domain.serializers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class TimestampSerializer : KSerializer<Any> {

    /**
     * The unchecked casts let both serializers share one map type, so the runtime value is never
     * checked before an encode attempt.
     */
    private val dataTypeSerializers = mapOf<String, KSerializer<Any>>(
        "Long" to Long.serializer() as KSerializer<Any>,
        "Timestamp" to MapSerializer(String.serializer(), String.serializer()) as KSerializer<Any>
    )

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Any")

    override fun serialize(encoder: Encoder, value: Any) {
        dataTypeSerializers.forEach { (dataType, customSerializer) ->
            try {
                // Every entry is tried in turn, and any exception an attempt throws is discarded.
                encoder.encodeSerializableValue(customSerializer, value)
            } catch (ex: Exception) {
                // Ignore Exception by continuing to next iteration
            }
        }
    }

    override fun deserialize(decoder: Decoder): Any {
        // Long is tried before the string map, and the first result that succeeds is returned. If
        // both attempts throw, firstNotNullOf throws NoSuchElementException.
        val deserializedValue = dataTypeSerializers.firstNotNullOf { (dataType, customSerializer) ->
            try {
                decoder.decodeSerializableValue(customSerializer)
            } catch (ex: Exception) {
                null // Ignore Exception by continuing to next iteration
            }
        }
        return deserializedValue
    }
}
