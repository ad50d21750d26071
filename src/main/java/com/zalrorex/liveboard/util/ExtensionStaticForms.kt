/*
 * Every function here passes its arguments unchanged to the extension of the same name on its
 * first argument and returns what that extension gives. All behaviour therefore lives in those
 * extensions. These functions keep no state and need no particular call order.
 */
package com.zalrorex.liveboard.util

import android.app.Activity
import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import androidx.annotation.AttrRes
import androidx.annotation.DimenRes
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

// Many callers call these extension functions with the receiver as the first argument. These are
// those forms; a file of their own keeps them from clashing on the JVM with the extensions.

fun getDimenValue(context: Context, @DimenRes dimId: Int): Int = context.getDimenValue(dimId)

fun getColorFromAttribute(context: Context, @AttrRes attrColor: Int): Int = context.getColorFromAttribute(attrColor)

/**
 * The TypedArray comes first and the context second, matching the receiver-then-arguments order of
 * the extension.
 */
fun getCurrentColorScheme(typedArray: TypedArray, context: Context, styleable: Int): ColorScheme =
    typedArray.getCurrentColorScheme(context, styleable)

/**
 * A null fill attribute or radius dimension is passed through as null. What null means is up to
 * the extension.
 */
fun setBackgroundByAttr(view: View, @AttrRes fillColorAttr: Int?, radiusDimen: Int?) =
    view.setBackgroundByAttr(fillColorAttr, radiusDimen)

/**
 * Only the two color attributes may be null here; strokeWidthDimen must always be given.
 */
fun setViewBackground(view: View, @AttrRes fillColorAttr: Int?, @AttrRes strokeColorAttr: Int?, strokeWidthDimen: Int) =
    view.setViewBackground(fillColorAttr, strokeColorAttr, strokeWidthDimen)

/**
 * When longDuration is left out, false is passed, both here and in the two overloads below.
 */
fun showToast(context: Context, @StringRes textResId: Int, longDuration: Boolean = false) =
    context.showToast(textResId, longDuration)

/**
 * This overload takes ready-made text instead of a string resource. The compiler chooses it by the
 * type of the second argument.
 */
fun showToast(context: Context, text: CharSequence, longDuration: Boolean = false) =
    context.showToast(text, longDuration)

fun showToast(fragment: Fragment, @StringRes textResId: Int, longDuration: Boolean = false) =
    fragment.showToast(textResId, longDuration)

fun showDashboardSnackBar(fragment: Fragment, @StringRes resId: Int) = fragment.showDashboardSnackBar(resId)

/**
 * Activity counterpart of the Fragment form above; it takes the same resource id.
 */
fun showDashboardSnackBar(activity: Activity, @StringRes resId: Int) = activity.showDashboardSnackBar(resId)

fun hasNetworkConnection(context: Context): Boolean = context.hasNetworkConnection()

/**
 * Radii are passed in the order top-left, top-right, bottom-left, bottom-right. Note that this
 * puts both top corners before both bottom corners.
 */
fun setConcreteCornerRadius(
    drawable: GradientDrawable, topLeft: Float, topRight: Float, bottomLeft: Float, bottomRight: Float
) = drawable.setConcreteCornerRadius(topLeft, topRight, bottomLeft, bottomRight)

fun setBackgroundByScheme(view: View, @AttrRes schemeColor: Int?, radiusDimen: Int?) =
    view.setBackgroundByScheme(schemeColor, radiusDimen)

fun setStroke(layout: ConstraintLayout, color: Int, strokeWidth: Int) = layout.setStroke(color, strokeWidth)

fun setStrokeDash(layout: ConstraintLayout, color: Int, strokeWidth: Int, dashWidth: Float, dashGap: Float) =
    layout.setStrokeDash(color, strokeWidth, dashWidth, dashGap)

fun setIconColor(imageView: ImageView, color: Int) = imageView.setIconColor(color)
