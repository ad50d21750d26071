/*
 * Value-change callback that decodes each snapshot's raw value as a nullable Long start time and
 * forwards it to the wrapped listener.
 */
package com.zalrorex.liveboard.network.firebase

import dev.gitlive.firebase.database.DataSnapshot
import dev.gitlive.firebase.decode

class SessionStartTimeValueListener(private val valueListener: FirebaseClient.ValueListener<Long?>) : (DataSnapshot) -> Unit {

    override fun invoke(snapshot: DataSnapshot) {
        val startTime = decode<Long?>(snapshot.android.value)
        valueListener.onDataChange(startTime)
    }
}
