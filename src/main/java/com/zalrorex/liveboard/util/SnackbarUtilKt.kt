/*
 * Shows Material snackbars from a fragment, an activity or a view. Fragment and activity calls
 * pass down to the view versions, using the activity's content root as the parent. String
 * resources are resolved through the view's context, and the dashboard helpers anchor the snackbar
 * above the bottom navigation.
 */
package com.zalrorex.liveboard.util

import android.app.Activity
import android.view.View
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.zalrorex.liveboard.R

fun Fragment.showSnackbar(
  text: CharSequence,
  @IdRes anchorView: Int? = null,
  longDuration: Boolean = false
) {
  // If the fragment is not attached, activity is null and nothing is shown.
  activity?.showSnackbar(text, anchorView, longDuration)
}

fun Fragment.showSnackbar(
  @StringRes textResId: Int,
  @IdRes anchorView: Int? = null,
  longDuration: Boolean = false
) {
  activity?.showSnackbar(textResId, anchorView, longDuration)
}

fun Activity.showSnackbar(
  @StringRes textResId: Int,
  @IdRes anchorView: Int? = null,
  longDuration: Boolean = false
) = findViewById<View>(android.R.id.content).showSnackbar(textResId, anchorView, longDuration)

fun Activity.showSnackbar(
  text: CharSequence,
  @IdRes anchorView: Int? = null,
  longDuration: Boolean = false
) = findViewById<View>(android.R.id.content).showSnackbar(text, anchorView, longDuration)

fun View.showSnackbar(
  @StringRes textResId: Int,
  @IdRes anchorView: Int? = null,
  longDuration: Boolean = false
) = this.showSnackbar(this.context.getString(textResId), anchorView, longDuration)

fun View.showSnackbar(
  text: CharSequence,
  @IdRes anchorView: Int? = null,
  longDuration: Boolean = false
) {
  val snackBar =
    Snackbar.make(this, text, if (longDuration) Snackbar.LENGTH_LONG else Snackbar.LENGTH_SHORT)

  anchorView?.let {
    // Anchoring keeps the snackbar above the given view instead of at the bottom edge, for example
    // above a bottom navigation bar.
    snackBar.setAnchorView(anchorView)
  }

  snackBar.show()
}

/**
 * Unlike the other overloads, this one adds an action button and lifecycle callbacks, and returns
 * the Snackbar so the caller can dismiss it early.
 */
fun View.showSnackbar(
  text: CharSequence,
  @IdRes anchorView: Int? = null,
  actionText: CharSequence,
  onAction: (View?) -> Unit,
  onShown: (() -> Unit)? = null,
  onDismiss: ((Int) -> Unit)? = null,
  longDuration: Boolean = false
): Snackbar {
  val length = if (longDuration) Snackbar.LENGTH_LONG else Snackbar.LENGTH_SHORT

  val callback = object : Snackbar.Callback() {
    override fun onShown(snackbar: Snackbar?) {
      super.onShown(snackbar)
      onShown?.invoke()
    }

    override fun onDismissed(snackbar: Snackbar?, event: Int) {
      super.onDismissed(snackbar, event)
      // The event is a Snackbar.Callback dismiss code, such as timeout, action or swipe.
      onDismiss?.invoke(event)
    }
  }

  val snackBar = Snackbar.make(this, text, length)
    .setAction(actionText) {
      onAction(it)
    }
    .addCallback(callback)

  anchorView?.let {
    snackBar.setAnchorView(anchorView)
  }

  snackBar.show()

  return snackBar
}

/**
 * Needs a view with id bottom_navigation in the activity; the anchor is looked up by that id.
 */
fun Fragment.showDashboardSnackBar(@StringRes resId: Int) =
  this.showSnackbar(resId, R.id.bottom_navigation)

fun Fragment.showDashboardSnackBar(text: CharSequence) =
  this.showSnackbar(text, R.id.bottom_navigation)

fun Activity.showDashboardSnackBar(@StringRes resId: Int) =
  this.showSnackbar(resId, R.id.bottom_navigation)
