/*
 * Wraps an optional item list and metadata for JSON and Parcel transport.
 */
package com.zalrorex.liveboard.network.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class ListDto<T>(
    val data: List<@RawValue T>? = null,
    val meta: ListMetaDto? = null,
) : Parcelable
