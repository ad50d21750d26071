/*
 * Immutable live-session summary that Room builds through its constructor. ownerName reads
 * owner_name, which lacks the underscore prefix the other columns use.
 */
package com.zalrorex.liveboard.persistence.data

import androidx.room.ColumnInfo

class LiveSessionMeta(
    @ColumnInfo(name = "_id")
    val id: Long,

    @ColumnInfo(name = "_name")
    val name: String?,

    @ColumnInfo(name = "_start_time")
    val startTime: Long = 0,

    @ColumnInfo(name = "_owner_id")
    val ownerId: String?,

    @ColumnInfo(name = "owner_name")
    val ownerName: String?,
)
