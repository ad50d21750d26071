/*
 * Screen-capture setting: an enabled flag and an optional user status.
 */
package com.zalrorex.liveboard.network.data

import androidx.annotation.Keep

@Keep
class ScreenCaptureConfigData(
    val enabled: Boolean, val userStatus: UserStats?
)
