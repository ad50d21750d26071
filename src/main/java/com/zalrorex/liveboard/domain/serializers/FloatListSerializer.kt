/*
 * Serializes MutableList<Float> by delegating to ListSerializer(FloatSerializer) and sharing its
 * descriptor. Because the delegate decodes to a read-only List type, the result is copied with
 * toMutableList() to fit the declared type. The delegate is rebuilt on each access.
 */
package com.zalrorex.liveboard.domain.serializers

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object FloatListSerializer : KSerializer<MutableList<Float>> {
    private val listSerializer
        get() = ListSerializer(FloatSerializer)

    @OptIn(ExperimentalSerializationApi::class)
    override val descriptor
        get() = listSerializer.descriptor

    override fun serialize(encoder: Encoder, value: MutableList<Float>) {
        return listSerializer.serialize(encoder, value)
    }

    override fun deserialize(decoder: Decoder): MutableList<Float> {
        return listSerializer.deserialize(decoder).toMutableList()
    }
}
