/*
 * Fetches a session's start time through a new FirebaseClient built for the given database URL; a
 * Success may hold null.
 */
package com.zalrorex.liveboard.domain.manager

import com.google.firebase.database.DatabaseException
import com.zalrorex.liveboard.network.firebase.FirebaseClient
import com.zalrorex.liveboard.network.rest.Result

internal suspend fun getSessionStartTimeJob(
    dbUrl: String,
    sessionId: String
): Result<Long?, DatabaseException> = FirebaseClient(dbUrl).getSessionStartTime(sessionId)
