package com.zalrorex.liveboard.pages.extensions

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.DimenRes
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import androidx.core.widget.doOnTextChanged
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Emits the text on every change, for as long as the flow is collected.
 */
fun EditText.search(): Flow<CharSequence?> = callbackFlow {
    val watcher = doOnTextChanged { text, _, _, _ -> trySend(text) }
    awaitClose { removeTextChangedListener(watcher) }
}

fun TextView.setText(@StringRes resId: Int, vararg formatArgs: Any) {
    text = context.getString(resId, *formatArgs)
}

fun View.setRoundedBackground(@AttrRes colorAttribute: Int, @DimenRes cornerRadiusDimen: Int) {
    background = context.createRoundedDrawable(colorAttribute, cornerRadiusDimen)
}

/**
 * Shows or hides one child, and shows the parent only while some child of it is visible.
 */
fun setChildViewVisible(parentView: ViewGroup, childView: View, visible: Boolean) {
    childView.isVisible = visible
    parentView.isVisible = (0 until parentView.childCount).any { parentView.getChildAt(it).isVisible }
}

/**
 * Clicks closer than debounceTime to the last handled one are dropped; beforeClick runs on every
 * click.
 */
fun View.clickWithDebounce(
    debounceTime: Long = 500L,
    beforeClick: () -> Unit = {},
    onClick: () -> Unit
) {
    var lastClickTime = 0L
    setOnClickListener {
        beforeClick()
        val now = SystemClock.elapsedRealtime()
        if (now - lastClickTime >= debounceTime) {
            lastClickTime = now
            onClick()
        }
    }
}

fun View.showWithFadeAnimation() {
    animate().cancel()
    if (!isVisible) alpha = 0f
    isVisible = true
    animate().alpha(1f).setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
}

fun View.goneWithFadeAnimation() {
    animate().cancel()
    animate().alpha(0f)
        .setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
        .withEndAction { isVisible = false }
}
