/*
 * Carries the nullable firebaseInstance and firebaseDatabaseUrl strings.
 */
package com.zalrorex.liveboard.domain.data

class FirebaseInfoDto (
    val firebaseInstance: String?,
    val firebaseDatabaseUrl: String?,
)
