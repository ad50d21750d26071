/*
 * Immutable user record (id, name, profile image URL), serializable by kotlinx.serialization and
 * parcelable on Android.
 */
package com.zalrorex.liveboard.domain.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class User(
    val id: String,
    val name: String,
    val profileImageUrl: String
) : Parcelable
