/*
 * Serializes Float values as doubles cut to one decimal place, using the serial name
 * OnePointDecimal with the DOUBLE primitive kind. Reading decodes the stored double and converts
 * it back to Float without cutting it.
 */
package com.zalrorex.liveboard.domain.serializers

import java.math.BigDecimal
import java.math.RoundingMode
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
        encoder.encodeDouble(toOnePointDecimal(value.toString().toDouble()))
    }

    override fun deserialize(decoder: Decoder): Float {
        return decoder.decodeDouble().toFloat()
    }

    /**
     * Truncates toward zero rather than rounding. For example 1.25 becomes 1.2, and -1.25
     * becomes -1.2.
     */
    private fun toOnePointDecimal(value: Double): Double {
        // NaN and the infinities pass through unchanged, because BigDecimal.valueOf throws
        // NumberFormatException for them.
        if (!value.isFinite()) return value
        return BigDecimal.valueOf(value).setScale(1, RoundingMode.DOWN).toDouble()
    }
}
