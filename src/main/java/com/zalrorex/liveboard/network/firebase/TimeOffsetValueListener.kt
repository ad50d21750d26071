/*
 * Value-change callback that decodes each snapshot's raw value as a nullable Long time offset and
 * forwards it to the wrapped listener, even when it is null.
 */
package com.zalrorex.liveboard.network.firebase

import dev.gitlive.firebase.database.DataSnapshot
import dev.gitlive.firebase.decode

class TimeOffsetValueListener(private val valueListener: FirebaseClient.ValueListener<Long?>) : (DataSnapshot) -> Unit {

    override fun invoke(snapshot: DataSnapshot) {
        val timeOffset = decode<Long?>(snapshot.android.value)
        valueListener.onDataChange(timeOffset)
    }
}
