/*
 * Serializable pair of Firebase instance and database URL strings, each nullable.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class FirebaseInfoDto(
    val firebaseInstance: String?,
    val firebaseDatabaseUrl: String?
)
