/*
 * Three call flags, all false by default, made Parcelable through @Parcelize so they can be passed
 * between Android components.
 */
package com.zalrorex.liveboard.domain.data

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class CallOptions(
        var record: Boolean = false,
        var muted: Boolean = false,
        var mutedOnJoin: Boolean = false
) : Parcelable
