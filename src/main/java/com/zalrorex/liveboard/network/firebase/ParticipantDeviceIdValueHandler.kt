/*
 * Decodes each value snapshot's raw Android value as a nullable String and passes it to
 * onDataChange.
 */
package com.zalrorex.liveboard.network.firebase

import dev.gitlive.firebase.database.DataSnapshot
import dev.gitlive.firebase.decode

class ParticipantDeviceIdValueHandler constructor(private val valueListener: FirebaseClient.ValueListener<String?>) :
    (DataSnapshot) -> Unit {

    override fun invoke(snapshot: DataSnapshot) {
        // Because the type is nullable, a null value reaches the listener as null.
        val result = decode<String?>(snapshot.android.value)
        valueListener.onDataChange(result)
    }
}
