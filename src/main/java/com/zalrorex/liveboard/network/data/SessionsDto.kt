/*
 * Serializable session list with a count and an update time.
 */
package com.zalrorex.liveboard.network.data

import kotlinx.serialization.Serializable

/**
 * Fields missing from the input decode to their defaults.
 */
@Serializable
data class SessionsDto(
  val data: List<SessionDto>? = null,
  val totalCount: Int = 0,
  val lastUpdated: Long = 0
)
