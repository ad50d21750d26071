/*
 * Sealed base: each subclass writes its own content into a row view.
 */
package com.zalrorex.liveboard.pages.screens

import android.view.ViewGroup
import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
sealed class Notification {
    abstract fun bind(notificationView: ViewGroup)
}
