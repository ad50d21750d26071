/*
 * Converts Android Paint objects to and from PaintDto, which carries its numeric and flag values
 * as strings.
 */
package com.zalrorex.liveboard.actions.mappers

import android.graphics.Paint
import android.graphics.Paint.Style
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Typeface
import com.zalrorex.liveboard.network.data.actions.PaintDto
import com.zalrorex.liveboard.util.DrawingUtils

/**
 * Builds style codes: b and i from the typeface style bits, u from underline. A BOLD_ITALIC
 * underlined typeface gives [b, i, u]. A null typeface can give only u.
 */
val Paint.fontTypes: List<String>
    get() {
        val fontTypes = mutableListOf<String>()
        typeface?.let {
            if (it.style and Typeface.BOLD != 0) {
                fontTypes.add("b")
            }
            if (it.style and Typeface.ITALIC != 0) {
                fontTypes.add("i")
            }
        }
        if (isUnderlineText) {
            fontTypes.add("u")
        }
        return fontTypes
    }

/**
 * A missing stroke width or text size becomes 0f. Alpha and color become 0 when missing or not an
 * integer. Any non-null xFerMode, whatever its text, sets CLEAR mode.
 */
fun PaintDto.toPaint() =
    Paint().also {
        DrawingUtils.initializePaintDefaults(it)
        it.strokeWidth = strokeWidth?.toFloat() ?: 0f
        it.textSize = textSize?.toFloat() ?: 0f
        it.alpha = alpha?.toIntOrNull() ?: 0
        it.color = color?.toIntOrNull() ?: 0
        it.style = if (isFill.toBoolean()) Style.FILL else Style.STROKE
        if (xFerMode != null) {
            it.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
    }

/**
 * The xfermode is sent only as present or absent: an empty string when set, null otherwise. This
 * matches toPaint, which only checks for non-null. isFill becomes "true" or "false".
 */
fun Paint.toPaintDto() = PaintDto(
    strokeWidth = strokeWidth.toString(),
    textSize = textSize.toString(),
    alpha = alpha.toString(),
    color = color.toString(),
    isFill = (style == Style.FILL).toString(),
    xFerMode = "".takeIf { xfermode != null },
    fontTypes = fontTypes
)
