/*
 * Carries a live session's id, name, start time and owner, with Room column names so query results
 * can fill it.
 */
package com.zalrorex.liveboard.persistence.models

import androidx.room.ColumnInfo

data class LiveSessionMeta(
    @ColumnInfo(name = "_id")
    var id: Long = 0,

    @ColumnInfo(name = "_name")
    var name: String? = null,

    @ColumnInfo(name = "_start_time")
    var startTime: Long = 0,

    @ColumnInfo(name = "_owner_id")
    var ownerId: String? = null,

    @ColumnInfo(name = "owner_name")
    var ownerName: String? = null
)
