package com.zalrorex.liveboard.util

import android.annotation.SuppressLint
import android.content.Context
import android.util.DisplayMetrics
import android.util.TypedValue
import com.zalrorex.liveboard.network.data.DisplayMetricsDto
import com.zalrorex.liveboard.network.data.DisplayMetricsModel
import kotlin.math.roundToInt

// Callers use four forms of dpToPixel; the pairs that share a JVM signature get their own JvmName.
// Java calls DisplayUtilKt.dpToPixel(context, dp).

fun dpToPixel(dp: Float, context: Context): Int = dp.dpToFloatPixel(context).roundToInt()

@JvmName("dpToPixelOnFloat")
fun Float.dpToPixel(context: Context): Int = dpToPixel(this, context)

fun Context.dpToPixel(dp: Float): Int = dpToPixel(dp, this)

@JvmName("dpToPixelWithContext")
fun dpToPixel(context: Context, dp: Float): Int = dpToPixel(dp, context)

fun Float.dpToFloatPixel(context: Context): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, context.resources.displayMetrics)

fun spToPixel(sp: Float, context: Context): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics)

fun pixelToSp(px: Float, context: Context): Float = px / context.resources.displayMetrics.scaledDensity

fun pixelToSp(px: Int, context: Context): Float = pixelToSp(px.toFloat(), context)

@JvmName("pixelToSpOnFloat")
fun Float.pixelToSp(context: Context): Float = pixelToSp(this, context)

/**
 * xdpi is pixels per inch along x, and an inch is 25.4 mm.
 */
fun pixelToMM(px: Float, context: Context): Float = px / context.resources.displayMetrics.xdpi * 25.4f

fun mmToPixel(mm: Float, displayMetrics: DisplayMetrics): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, mm, displayMetrics)

fun Context.getDisplayMetrics(): DisplayMetrics = resources.displayMetrics

fun getDisplayWidth(context: Context): Int = context.getDisplayMetrics().widthPixels

@JvmName("getDisplayWidthOfContext")
fun Context.getDisplayWidth(): Int = getDisplayWidth(this)

fun getDisplayHeight(context: Context): Int = context.getDisplayMetrics().heightPixels

fun getDisplayDpi(context: Context): Int = context.getDisplayMetrics().densityDpi

/**
 * Height of the system navigation bar, 0 where the platform has none.
 */
@SuppressLint("DiscouragedApi", "InternalInsetResource")
fun Context.getBottomNavBarHeight(): Int {
    val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
    return if (id > 0) resources.getDimensionPixelSize(id) else 0
}

/**
 * A copy, so edits to the result never touch the metrics held by Resources.
 */
fun DisplayMetrics.mutate(): DisplayMetrics = DisplayMetrics().also {
    it.widthPixels = widthPixels
    it.heightPixels = heightPixels
    it.density = density
    it.densityDpi = densityDpi
    it.scaledDensity = scaledDensity
    it.xdpi = xdpi
    it.ydpi = ydpi
}

/**
 * Width, height and xdpi come from the settings; density, scaledDensity, densityDpi and ydpi stay
 * those of this device.
 */
fun makeDisplayMetricsFromSettings(context: Context, settings: DisplayMetricsDto): DisplayMetricsModel {
    val device = context.getDisplayMetrics()
    return DisplayMetricsModel(
        density = device.density,
        densityDpi = device.densityDpi,
        heightPixels = settings.height,
        scaledDensity = device.scaledDensity,
        widthPixels = settings.width,
        xdpi = settings.dpi,
        ydpi = device.ydpi
    )
}
