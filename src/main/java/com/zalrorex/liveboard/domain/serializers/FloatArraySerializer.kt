/*
 * Serializes a primitive FloatArray by boxing it into Array<Float> and delegating to an
 * ArraySerializer over FloatSerializer, then unboxing on the way back. The descriptor is the
 * delegate's, so the encoded form matches that of an Array<Float>. The getter builds a new
 * delegate on each access.
 */
package com.zalrorex.liveboard.domain.serializers

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ArraySerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object FloatArraySerializer : KSerializer<FloatArray> {

    private val floatArraySerializer
        get() = ArraySerializer<Float, Float>(FloatSerializer)

    @OptIn(ExperimentalSerializationApi::class)
    override val descriptor get() = floatArraySerializer.descriptor

    override fun serialize(encoder: Encoder, value: FloatArray) {
        val boxedArray = value.toTypedArray()
        floatArraySerializer.serialize(encoder, boxedArray)
    }

    override fun deserialize(decoder: Decoder): FloatArray {
        val boxedList = floatArraySerializer.deserialize(decoder)
        return boxedList.toFloatArray()
    }
}
