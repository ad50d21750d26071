/*
 * Fetches upload credentials for a profile picture, building a file name from a fixed base and the
 * caller's extension, and converts the reply into a Result of ImageCredentialsDto or CallError.
 */
package com.zalrorex.liveboard.network.rest.client

import com.zalrorex.liveboard.network.data.ImageCredentialsDto
import com.zalrorex.liveboard.network.rest.CallError
import com.zalrorex.liveboard.network.rest.Result
import com.zalrorex.liveboard.network.rest.convertResponse

internal class GetProfilePictureCredentials(
    private val imageExtension: String,
    private val client: AccountClient,
) {
    suspend operator fun invoke(): Result<ImageCredentialsDto, CallError> {
        // Only the extension varies: "png" gives "example.png", while an empty extension gives
        // plain "example" with no trailing dot.
        val extension = if (imageExtension.isNotEmpty()) ".$imageExtension" else ""
        return convertResponse(
            client.retrofit, client.service.getProfilePictureCredentials(fileName = "example$extension")
        )
    }
}
