/*
 * Carries paging metadata for a list, decodable with kotlinx.serialization and passable between
 * Android components as a Parcelable.
 */
package com.zalrorex.liveboard.network.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so missing keys still decode.
 */
@Parcelize @Serializable data class ListMetaDto(
    val take: Int? = null,
    val pageCount: Int? = null,
    val hasNextPage: Boolean? = null,
    val hasPreviousPage: Boolean? = null,
    val page: Int? = null,
    val itemCount: Int? = null
) : Parcelable
