/*
 * Writes a FreeLinePoint to JSON as an object with "x" and "y" doubles, each cut to one decimal
 * place. The map is handed to Jackson's default serializer.
 */
package com.zalrorex.liveboard.drawing

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.zalrorex.liveboard.network.data.actions.FreeLinePoint
import java.io.IOException

class FreeLinePointSerializer : JsonSerializer<FreeLinePoint>() {
    @Throws(IOException::class)
    override fun serialize(value: FreeLinePoint?, jgen: JsonGenerator?,
                           provider: SerializerProvider?) {
        val map = HashMap<String, Double>()
        // A null point is written as an empty JSON object.
        if(value != null) {
            map["x"] = toOnePointDecimal(value.x)
            map["y"] = toOnePointDecimal(value.y)
        }
        provider!!.defaultSerializeValue(map, jgen)
    }

    private fun toOnePointDecimal(value: Float): Double {
        // Truncates toward zero: an x of 12.59f is written as 12.5.
        return (value * 10).toInt()/10.0
    }
}
