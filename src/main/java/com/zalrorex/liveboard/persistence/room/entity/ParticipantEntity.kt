/*
 * Maps the Room "participant" table, where each row is one participant within one drawing. Status
 * is stored as an Int index into ParticipantStatus, and the three is* helpers decode and compare
 * it.
 */
package com.zalrorex.liveboard.persistence.room.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore

import com.zalrorex.liveboard.domain.data.ParticipantStatus

/**
 * With a composite key, the same participant id can appear once in each of several drawings.
 */
@Entity(tableName = "participant", primaryKeys = ["id", "drawing_id"])
class ParticipantEntity(
    @ColumnInfo(name = "id")
    var id: String,
    @ColumnInfo(name = "drawing_id")
    var drawingId: Long,
    @ColumnInfo(name = "name")
    var name: String? = null,
    @ColumnInfo(name = "drawing_enabled")
    var isDrawingEnabled: Boolean = true,
    @ColumnInfo(name = "online")
    var online: Boolean = false,
    @ColumnInfo(name = "status")
    var status: Int = 1,
    @ColumnInfo(name = "status_change_date")
    var statusChangeDate: Long = 0,
    @ColumnInfo(name = "image_url")
    var profileImageURL: String? = null,
    @ColumnInfo(name = "device_id")
    var deviceId: String? = null,
) {

    /**
     * Uses status as an index into the declared constants, so any value outside that range throws.
     * The default of 1 selects the second constant.
     */
    val statusEnum get() = ParticipantStatus.values()[status]

    /**
     * Reads only status and ignores the separate online column, so the two can disagree.
     */
    @Ignore
    fun isOnline(): Boolean {
        return statusEnum == ParticipantStatus.ONLINE
    }

    @Ignore
    fun isAway(): Boolean {
        return statusEnum == ParticipantStatus.AWAY
    }

    @Ignore
    fun isOffline(): Boolean {
        return statusEnum == ParticipantStatus.OFFLINE
    }

}
