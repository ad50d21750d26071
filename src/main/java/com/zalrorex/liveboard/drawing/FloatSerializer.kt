/*
 * Writes Float values to JSON as doubles cut to one decimal place, passing the rounded number to
 * Jackson's default serializer.
 */
package com.zalrorex.liveboard.drawing

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import java.io.IOException

class FloatSerializer : JsonSerializer<Float>() {
    @Throws(IOException::class)
    override fun serialize(value: Float?, jgen: JsonGenerator?, provider: SerializerProvider?) {
        // A null value throws here.
        val decimal = toOnePointDecimal(value!!)
        provider!!.defaultSerializeValue(decimal, jgen)
    }

    private fun toOnePointDecimal(value: Float): Double {
        // Truncates toward zero: 3.27f becomes 32.7, then 32, then 3.2, and -3.27f becomes -3.2.
        return (value * 10).toInt() / 10.0
    }
}
