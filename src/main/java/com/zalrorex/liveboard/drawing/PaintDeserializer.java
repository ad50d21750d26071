/*
 * Rebuilds an Android Paint from the compact JSON object that PaintSerializer writes. A JSON null
 * yields null. Otherwise a new Paint gets the shared defaults from DrawingUtils, and each key that
 * is present overrides one setting. An absent key keeps its default.
 */
package com.zalrorex.liveboard.drawing;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.zalrorex.liveboard.util.DrawingUtils;

import java.io.IOException;
import java.util.Iterator;

public class PaintDeserializer extends JsonDeserializer<Paint> {
    @Override
    public Paint deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        JsonNode node = p.getCodec().readTree(p);
        if (node.isNull()) {
            return null;
        }

        Paint paint = new Paint();
        DrawingUtils.initializePaintDefaults(paint);

        JsonNode sw = node.get("sw");
        if (sw != null) {
            // asDouble keeps any fraction, so a stroke width of 2.5 comes back as 2.5.
            paint.setStrokeWidth((float) sw.asDouble());
        }
        JsonNode ts = node.get("ts");
        if (ts != null) {
            paint.setTextSize((float) ts.asDouble());
        }
        JsonNode a = node.get("a");
        if (a != null) {
            paint.setAlpha(a.asInt());
        }
        // Colour is applied after alpha, and setColor replaces the alpha too, so the alpha byte in
        // c wins. A stored colour of -16777216 gives alpha 255 whatever a held.
        JsonNode c = node.get("c");
        if (c != null) {
            paint.setColor(c.asInt());
        }
        JsonNode f = node.get("f");
        if (f != null) {
            // asBoolean also reads the text "true" that the serializer writes; any other value
            // gives STROKE.
            if (f.asBoolean()) {
                paint.setStyle(Paint.Style.FILL);
            } else {
                paint.setStyle(Paint.Style.STROKE);
            }
        }
        // Only the presence of x matters: any non-null value sets the CLEAR transfer mode,
        // whatever mode was serialized.
        JsonNode x = node.get("x");
        if (x != null) {
            if (!x.isNull()) {
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            }
        }

        // ft lists style codes, and unknown codes are ignored. Bold and italic are gathered first
        // so that both together give BOLD_ITALIC. Without either, the default typeface is left in
        // place.
        JsonNode fontStyles = node.get("ft");
        if (fontStyles != null) {
            boolean isBold = false;
            boolean isItalic = false;
            Iterator<JsonNode> iterator = fontStyles.iterator();
            while (iterator.hasNext()) {
                switch (iterator.next().asText()) {
                    case "b":
                        isBold = true;
                        break;
                    case "i":
                        isItalic = true;
                        break;
                    case "u":
                        paint.setUnderlineText(true);
                        break;
                }
            }
            if (isBold) {
                if (isItalic) {
                    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
                } else {
                    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                }
            } else if (isItalic) {
                paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
            }
        }

        return paint;
    }
}
