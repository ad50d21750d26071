/*
 * Presents a flow of database snapshots as a flow of nullable AssessmentFirebaseDto values.
 * Nothing is decoded until a consumer starts collecting.
 */
package com.zalrorex.liveboard.network.firebase

import com.zalrorex.liveboard.network.data.AssessmentFirebaseDto
import dev.gitlive.firebase.database.DataSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AssessmentFirebaseDtoFlow(
    private val upstream: Flow<DataSnapshot>
) : Flow<AssessmentFirebaseDto?> {

    override suspend fun collect(collector: FlowCollector<AssessmentFirebaseDto?>) {
        // Each call to collect subscribes to upstream again and routes every snapshot through a
        // new AssessmentFirebaseDtoCollector, which does the decoding.
        upstream.collect(AssessmentFirebaseDtoCollector(collector))
    }
}
