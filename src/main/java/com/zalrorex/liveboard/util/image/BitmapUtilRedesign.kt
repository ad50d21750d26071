/*
 * Renders a participant's avatar as a circular bitmap. The two public icon builders read the
 * avatar size, a text size and two theme colors, then pass a radius to
 * createRoundTextBitmapRedesign, which doubles it into a square side and draws through the private
 * Context extension. That extension fills a rounded rectangle whose corner radius is half the
 * side, which makes the fill a circle, and then draws the text centered in the semi-bold font
 * resource. The bitmap is wrapped in a BitmapDrawable bound to the context's resources.
 */
package com.zalrorex.liveboard.util.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import androidx.core.content.res.ResourcesCompat

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.getColorFromAttribute
import com.zalrorex.liveboard.util.getDimenValue

import kotlin.math.roundToInt

fun createParticipantDefaultIconRedesign(context: Context, participantName: String?): Drawable {
    val imageSize = context.getDimenValue(R.dimen.participant_list_user_avatar_size).toFloat()
    val textSize = context.getDimenValue(R.dimen.participant_list_avatar_text_size).toFloat()

    // Takes the first character and upper-cases it, so "bob" becomes "B"; a null, empty or
    // whitespace-only name falls back to "A".
    val char = if (!participantName.isNullOrBlank()) {
        participantName.substring(0, 1).uppercase()
    } else "A"

    // Rounds half the avatar size to whole pixels, so a 41px avatar gives radius 21 and therefore
    // a 42x42 bitmap.
    val roundRadius = (imageSize / 2).roundToInt()
    val backgroundColor = context.getColorFromAttribute(R.attr.colorBG5)
    val textColor = context.getColorFromAttribute(R.attr.colorT8)
    val bitmap = createRoundTextBitmapRedesign(
        context,
        roundRadius,
        backgroundColor,
        textSize,
        char,
        textColor
    )

    return BitmapDrawable(context.resources, bitmap)
}

fun createParticipantDefaultIconByStringRedesign(context: Context, participantName: String): Drawable {
    val imageSize = context.getDimenValue(R.dimen.participant_list_user_avatar_size).toFloat()
    // Unlike the single-letter builder, this one draws the whole participantName as given, with no
    // truncation or upper-casing; anything wider than the circle is cut off at the bitmap's
    // bounds.
    val textSize = context.getDimenValue(R.dimen.B5).toFloat()

    val roundRadius = (imageSize / 2).roundToInt()
    val backgroundColor = context.getColorFromAttribute(R.attr.colorBG5)
    val textColor = context.getColorFromAttribute(R.attr.colorT8)
    val bitmap = createRoundTextBitmapRedesign(
        context,
        roundRadius,
        backgroundColor,
        textSize,
        participantName,
        textColor
    )

    return BitmapDrawable(context.resources, bitmap)
}

fun createRoundTextBitmapRedesign(
    context: Context, radius: Int, backgroundColor: Int, textSize: Float, text: String, textColor: Int
): Bitmap {
    return context.createTextBitmapRedesign(
        radius * 2,
        radius * 2,
        radius.toFloat(),
        radius.toFloat(),
        backgroundColor,
        textColor,
        textSize,
        text,
        Paint.Align.CENTER
    )
}

private fun Context.createTextBitmapRedesign(
    width: Int,
    height: Int,
    xRadius: Float,
    yRadius: Float,
    backgroundColor: Int,
    textColor: Int,
    textSize: Float,
    text: String,
    textAlignment: Paint.Align
): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val textPaint = Paint()

    textPaint.isAntiAlias = true
    textPaint.color = backgroundColor
    canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), xRadius, yRadius, textPaint)
    textPaint.color = textColor
    textPaint.textSize = textSize
    textPaint.typeface = ResourcesCompat.getFont(this, R.font.barlow_semi_bold)
    textPaint.textAlign = textAlignment

    val xPos = canvas.width / 2
    // Places the baseline so the glyph box is centered vertically. Ascent is negative, so with
    // height 42, ascent -30 and descent 8 the baseline is (42 + 30 - 8) / 2 = 32.
    val yPos = ((canvas.height - textPaint.ascent() - textPaint.descent()) / 2)

    canvas.drawText(text, xPos.toFloat(), yPos, textPaint)
    return bitmap
}
