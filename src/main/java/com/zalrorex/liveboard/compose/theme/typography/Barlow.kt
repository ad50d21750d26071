/*
 * Barlow builds one set of Compose text styles on a bundled font family with three weights. A
 * shared base style fixes the family, the Medium weight, font padding and line-height placement.
 * Every named style copies that base (B3 copies B2) and sets only its size, weight and line
 * height. All values are created once, on first access to the object, and then reused.
 */
package com.zalrorex.liveboard.compose.theme.typography

import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.sp

import com.zalrorex.liveboard.R

@Suppress("MemberVisibilityCanBePrivate")
object Barlow : Typography {

    /**
     * Only the Medium, SemiBold and Bold files are registered, so a style that asks for any other
     * weight is matched by Compose to the closest of these three.
     */
    private val fontFamily = FontFamily(
        Font(R.font.barlow_medium, FontWeight.Medium),
        Font(R.font.barlow_semi_bold, FontWeight.SemiBold),
        Font(R.font.barlow_bold, FontWeight.Bold),
    )

    /**
     * With includeFontPadding off, Android adds no extra space above and below the glyphs, so the
     * lineHeight values below decide how tall each line is.
     */
    private val platformStyle = PlatformTextStyle(
        includeFontPadding = false
    )

    /**
     * Center puts the space that lineHeight adds equally above and below the glyphs, and Trim.None
     * keeps that space on the first and last lines too.
     */
    @OptIn(ExperimentalTextApi::class)
    private val lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None
    )

    /**
     * Every style below inherits its family, padding and line-height settings from this value, so
     * a change here reaches all of them.
     */
    override val default = TextStyle(
        fontWeight = FontWeight.Medium,
        fontFamily = fontFamily,
        platformStyle = platformStyle,
        lineHeightStyle = lineHeightStyle
    )

    /**
     * Sizes step down from H1 to H6, with line height between 1.2 and 1.5 times the font size: 72
     * / 60 = 1.2 here, and 30 / 20 = 1.5 for H6.
     */
    override val H1 = default.copy(
        fontSize = 60.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 72.sp,
    )

    override val H2 = default.copy(
        fontSize = 48.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 64.sp
    )

    override val H3 = default.copy(
        fontSize = 36.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 48.sp
    )

    override val H4 = default.copy(
        fontSize = 30.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 40.sp
    )

    override val H5 = default.copy(
        fontSize = 24.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 32.sp
    )

    /**
     * H6, B1 and L1 have the same size, weight and line height, but they are separate copies, so
     * editing one leaves the others unchanged.
     */
    override val H6 = default.copy(
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 30.sp
    )

    override val S1 = default.copy(
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 30.sp
    )

    override val S2 = default.copy(
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 28.sp
    )

    override val S3 = default.copy(
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 24.sp
    )

    override val S4 = default.copy(
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 20.sp
    )

    override val P1 = default.copy(
        fontSize = 24.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 32.sp
    )

    override val P2 = default.copy(
        fontSize = 20.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 30.sp
    )

    override val P3 = default.copy(
        fontSize = 18.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 28.sp
    )

    override val P4 = default.copy(
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 24.sp
    )

    override val P5 = default.copy(
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 20.sp
    )

    /**
     * Unlike P1 to P5, which use Medium, P6 is SemiBold.
     */
    override val P6 = default.copy(
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 16.sp
    )

    override val B1 = default.copy(
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 30.sp
    )

    override val B2 = default.copy(
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 28.sp
    )

    /**
     * B3 keeps B2's 18 sp size and 28 sp line height and lowers only the weight, so resizing B2
     * also resizes B3.
     */
    override val B3 = B2.copy(
        fontWeight = FontWeight.SemiBold
    )

    override val B4 = default.copy(
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 24.sp
    )

    override val B5 = default.copy(
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 20.sp
    )

    override val B6 = default.copy(
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 16.sp
    )

    override val L1 = default.copy(
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 30.sp
    )

    override val L2 = default.copy(
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 20.sp
    )

    override val L3 = default.copy(
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 16.sp
    )


}
