/*
 * Serializable image reference where url is required and fileName defaults to null; both stay
 * mutable.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

@Serializable
data class ImageCredentialsDto(var url: String, var fileName: String? = null)
