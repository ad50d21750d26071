/*
 * Builds circular letter avatars with the default typeface. Each icon builder turns a participant
 * name into one letter and picks a background color, either from a theme attribute or from the
 * color ParticipantColorManager holds for the participant. It then passes a radius to
 * createRoundTextBitmap. That function turns the radius into a square and delegates to the private
 * createTextBitmap, which paints the circle, upper-cases the text and draws it centered.
 */
package com.zalrorex.liveboard.util.image

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.ParticipantColorManager
import com.zalrorex.liveboard.util.getColorFromAttribute

import kotlin.math.roundToInt

/**
 * Default user icon
 * if user has a name with 1 length or longer, it gets: first capital letter of his name
 * if not, its "A"
 * Currently generating circle bitmap
 */
fun createParticipantDefaultIcon(context: Context, participantName: String?): Drawable {
    val resources = context.resources
    val imageSize = resources.getDimension(R.dimen.participant_list_user_avatar_size)
    val textSize = resources.getDimension(R.dimen.participant_list_avatar_text_size)
    // getDimension returns pixels as a float, and halving and rounding it gives the circle radius:
    // a 41px size becomes radius 21 and a 42x42 bitmap.
    val roundRadius = (imageSize / 2).roundToInt()
    val backgroundColor = context.getColorFromAttribute(R.attr.colorBG5)
    // Only a null or empty name falls back to "A". With no blank check here, a name starting with
    // a space keeps that space. Upper-casing happens later, in createTextBitmap.
    val text = participantName?.firstOrNull()?.toString() ?: "A"
    val textColor = context.getColorFromAttribute(R.attr.colorT8)
    val bitmap = createRoundTextBitmap(roundRadius, backgroundColor, textSize, text, textColor)

    return BitmapDrawable(context.resources, bitmap)
}

/**
 * Same as above, just:
 *  1) takes resources instead of a context
 *  2) uses the participant's own color as background and the default text color
 */
fun createParticipantDefaultIcon(resources: Resources, participantId: String, participantName: String?): Drawable {
    val imageSize = resources.getDimension(R.dimen.participant_list_user_avatar_size)
    val textSize = resources.getDimension(R.dimen.participant_list_avatar_text_size)
    val roundRadius = (imageSize / 2).roundToInt()
    val text = if (!participantName.isNullOrBlank()) {
        participantName.substring(0, 1)
    } else "A"
    // The background is the color stored for participantId, and the text color is left at
    // createRoundTextBitmap's Color.BLACK default.
    val backgroundColor = ParticipantColorManager.getInstance().getParticipantColor(participantId)
    val bitmap = createRoundTextBitmap(roundRadius, backgroundColor, textSize, text)
    return BitmapDrawable(resources, bitmap)
}

fun createRoundTextBitmap(
    radius: Int, backgroundColor: Int, textSize: Float, text: String, textColor: Int =
    Color.BLACK
): Bitmap {
    return createTextBitmap(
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

private fun createTextBitmap(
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
    // Corner radii equal to half the square's side turn the rounded rectangle into a full circle.
    canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), xRadius, yRadius, textPaint)
    textPaint.color = textColor
    textPaint.textSize = textSize
    textPaint.textAlign = textAlignment

    val xPos = canvas.width / 2
    val yPos = ((canvas.height - textPaint.ascent() - textPaint.descent()) / 2)

    // Every string passed in is upper-cased here, so both icon builders show a capital; for
    // example, "b" is drawn as "B".
    canvas.drawText(text.uppercase(), xPos.toFloat(), yPos, textPaint)
    return bitmap
}
