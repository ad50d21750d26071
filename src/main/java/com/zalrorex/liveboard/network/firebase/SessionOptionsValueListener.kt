/*
 * Value-change callback that decodes each snapshot's raw value into a SessionOptionsDto and passes
 * it to the wrapped ValueListener.
 */
package com.zalrorex.liveboard.network.firebase

import com.zalrorex.liveboard.network.data.SessionOptionsDto
import dev.gitlive.firebase.database.DataSnapshot
import dev.gitlive.firebase.decode

class SessionOptionsValueListener(private val valueListener: FirebaseClient.ValueListener<SessionOptionsDto>) : (DataSnapshot) -> Unit {

    override fun invoke(snapshot: DataSnapshot) {
        // The Long listeners decode to a nullable type, but this target type is non-null.
        val dto = decode<SessionOptionsDto>(snapshot.android.value)
        valueListener.onDataChange(dto)
    }
}
