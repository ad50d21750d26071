/*
 * Reports the orientation found in a Resources object's current configuration.
 */
package com.zalrorex.liveboard.util

import android.content.res.Configuration
import android.content.res.Resources

object DisplayHelper {
    /**
     * Portrait or undefined orientation gives false.
     */
    fun isInLandscapeMode(resources: Resources): Boolean =
        resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}
