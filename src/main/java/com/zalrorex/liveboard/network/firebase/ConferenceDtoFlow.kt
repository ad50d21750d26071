/*
 * Presents a snapshot flow as a flow of nullable ConferenceDto values. On collection, every
 * upstream snapshot passes through ConferenceDtoCollector.
 */
package com.zalrorex.liveboard.network.firebase

import com.zalrorex.liveboard.network.data.ConferenceDto
import dev.gitlive.firebase.database.DataSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConferenceDtoFlow(private val upstream: Flow<DataSnapshot>) : Flow<ConferenceDto?> {

    override suspend fun collect(collector: FlowCollector<ConferenceDto?>) {
        upstream.collect(ConferenceDtoCollector(collector))
    }
}
