/*
 * Holds mutable call settings, all off by default with no call action, and is parcelable so it can
 * pass through Intents.
 */
package com.zalrorex.liveboard.domain.data

import android.os.Parcelable

import com.zalrorex.liveboard.services.conference.CallAction

import kotlinx.parcelize.Parcelize

@Parcelize
data class LiveKitOptions(
    var muted: Boolean = false,
    var mutedOnJoin: Boolean = false,
    var isCameraEnabled: Boolean = false,
    var callAction: CallAction? = null,
) : Parcelable
