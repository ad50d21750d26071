/*
 * Decodes the raw value of each database snapshot into a nullable ConferenceDto and forwards it to
 * the wrapped collector, once per snapshot.
 */
package com.zalrorex.liveboard.network.firebase

import com.zalrorex.liveboard.network.data.ConferenceDto
import dev.gitlive.firebase.database.DataSnapshot
import dev.gitlive.firebase.decode
import kotlinx.coroutines.flow.FlowCollector

class ConferenceDtoCollector(private val collector: FlowCollector<ConferenceDto?>) :
    FlowCollector<DataSnapshot> {

    override suspend fun emit(value: DataSnapshot) {
        val dto = decode<ConferenceDto?>(value.android.value)
        collector.emit(dto)
    }
}
