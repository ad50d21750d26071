/*
 * Decodes each incoming database snapshot's raw platform value into a nullable
 * AssessmentFirebaseDto and emits it to the wrapped collector. Each snapshot produces exactly one
 * emission.
 */
package com.zalrorex.liveboard.network.firebase

import com.zalrorex.liveboard.network.data.AssessmentFirebaseDto
import dev.gitlive.firebase.database.DataSnapshot
import dev.gitlive.firebase.decode
import kotlinx.coroutines.flow.FlowCollector

class AssessmentFirebaseDtoCollector(private val collector: FlowCollector<AssessmentFirebaseDto?>) :
    FlowCollector<DataSnapshot> {

    override suspend fun emit(value: DataSnapshot) {
        val dto = decode<AssessmentFirebaseDto?>(value.android.value)
        collector.emit(dto)
    }
}
