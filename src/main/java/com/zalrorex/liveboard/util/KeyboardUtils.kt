/*
 * Shows and hides the soft keyboard through WindowInsetsControllerCompat on the activity window
 * and checks its visibility from the visible display frame.
 */
package com.zalrorex.liveboard.util

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.Window
import android.widget.EditText
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment

private const val SOFT_KEYBOARD_HEIGHT_DP_THRESHOLD = 128

private fun Window.getInsetsControllerCompat(): WindowInsetsControllerCompat {
    return WindowInsetsControllerCompat(this, decorView)
}

private fun Window.showKeyboard() {
    getInsetsControllerCompat().show(WindowInsetsCompat.Type.ime())
}

private fun Window.hideKeyboard() {
    getInsetsControllerCompat().hide(WindowInsetsCompat.Type.ime())
}

fun Activity.hideKeyboard() {
    window.hideKeyboard()
}

fun Fragment.hideKeyboard() {
    activity?.hideKeyboard()
}

/**
 * The default window is found only when the view's context is an Activity; otherwise the view just
 * takes focus.
 */
fun View.showKeyboard(window: Window? = (context as? Activity)?.window) {
    requestFocus()
    window?.showKeyboard()
}

fun View.hideKeyboard() {
    clearFocus()
    (context as? Activity?)?.window?.hideKeyboard()
}

fun isKeyboardShown(rootView: View): Boolean {
    val r = Rect()
    rootView.getWindowVisibleDisplayFrame(r)

    val dm = rootView.resources.displayMetrics
    val heightDiff = rootView.bottom - r.bottom

    // The threshold is 128 dp in pixels, e.g. 352 at density 2.75, so a smaller gap between the
    // root bottom and the visible frame reads as hidden.
    return heightDiff > SOFT_KEYBOARD_HEIGHT_DP_THRESHOLD * dm.density
}

fun EditText.onActionListener(callback: (id: Int) -> Unit) {
    setOnEditorActionListener { v, actionId, event ->
        callback(actionId)
        // Returning false leaves the action unconsumed, so the default editor handling still runs
        // after the callback.
        false
    }
}
