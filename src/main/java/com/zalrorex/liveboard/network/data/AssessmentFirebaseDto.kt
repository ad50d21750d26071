/*
 * Mutable serializable holder of an optional id and status, both defaulting to null.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
class AssessmentFirebaseDto(
    var id: String? = null,
    var status: String? = null
)
