/*
 * Turns a Paint into a small JSON object with short keys, the inverse of PaintDeserializer. Values
 * go into a map that Jackson's default serializer writes out, so optional keys are simply left
 * out.
 */
package com.zalrorex.liveboard.drawing;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes every numeric value as a string, for example a stroke width of 3 as "3.0" and colours as
 * signed ints. PaintDeserializer reads sizes back with asDouble and the rest with asInt.
 */
public class PaintSerializer extends JsonSerializer<Paint> {

    @Override
    public void serialize(Paint value, JsonGenerator gen, SerializerProvider serializers) throws IOException, JsonProcessingException {
        Map<String, Object> obj = new HashMap<>();
        obj.put("sw", String.valueOf(value.getStrokeWidth()));
        obj.put("ts", String.valueOf(value.getTextSize()));
        obj.put("c", String.valueOf(value.getColor()));
        obj.put("a", String.valueOf(value.getAlpha()));
        // f is true only for FILL, so STROKE and FILL_AND_STROKE both write false and are read
        // back as STROKE.
        obj.put("f", String.valueOf(Paint.Style.FILL.equals(value.getStyle())));
        // Only the presence of an xfermode is recorded, not which mode it is.
        if (value.getXfermode() != null) {
            obj.put("x", "");
        }

        List<String> fontStyles = new ArrayList<>();
        // Typeface styles are bit flags, BOLD 1 and ITALIC 2, so BOLD_ITALIC (3) adds both "b" and
        // "i".
        if (value.getTypeface() != null && (value.getTypeface().getStyle() & Typeface.BOLD) != 0) {
            fontStyles.add("b");
        }

        if (value.getTypeface() != null && (value.getTypeface().getStyle() & Typeface.ITALIC) != 0) {
            fontStyles.add("i");
        }

        if (value.isUnderlineText()) {
            fontStyles.add("u");
        }

        // ft is left out when no style applies.
        if (!fontStyles.isEmpty()) {
            obj.put("ft", fontStyles);
        }

        serializers.defaultSerializeValue(obj, gen);
    }
}
