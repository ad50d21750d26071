/*
 * Records that a feature tour was seen by posting the feature name and version in a String map,
 * returning the service's FeatureTourListDto or a CallError as a Result.
 */
package com.zalrorex.liveboard.network.rest.client

import com.zalrorex.liveboard.network.data.FeatureTourListDto
import com.zalrorex.liveboard.network.rest.CallError
import com.zalrorex.liveboard.network.rest.Result
import com.zalrorex.liveboard.network.rest.convertResponse

internal class SendFeatureTourSeen(
    private val version: Int,
    private val feature: String,
    private val client: AccountClient,
) {
    suspend operator fun invoke(): Result<FeatureTourListDto, CallError> {
        // The map holds only Strings, so the Int version is converted: 3 becomes "3".
        val body = mapOf(
            "version" to version.toString(),
            "feature" to feature,
        )
        return convertResponse(
            client.retrofit, client.service.sendFeatureTourSeen(body),
        )
    }
}
