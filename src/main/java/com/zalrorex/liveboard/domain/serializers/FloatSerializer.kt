package com.zalrorex.liveboard.domain.serializers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object FloatSerializer : KSerializer<Float> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("OnePointDecimal", PrimitiveKind.DOUBLE)

    override fun serialize(encoder: Encoder, value: Float) {
        encoder.encodeDouble(toOnePointDecimal(value.toDouble()))
    }

    override fun deserialize(decoder: Decoder): Float {
        return decoder.decodeDouble().toFloat()
    }

    /**
     * Truncates toward zero rather than rounding. For example 1.25 becomes 12.5, then 12, then
     * 1.2, and -1.25 becomes -1.2.
     */
    private fun toOnePointDecimal(value: Double): Double {
        return (value * 10.0).toInt() / 10.0
    }
}
