/*
 * Maps one row of the Room table participant, keyed by the pair of id and drawing_id, so the same
 * participant id can appear in many drawings.
 */
package com.zalrorex.liveboard.persistence.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

import com.zalrorex.liveboard.domain.data.ParticipantStatus

@Entity(
    tableName = "participant",
    primaryKeys = ["id", "drawing_id"],
)
class ParticipantEntity(
    @ColumnInfo(name = "id") var id: String,
    @ColumnInfo(name = "drawing_id") var drawingId: Long,
    @ColumnInfo(name = "name") var name: String? = null,
    @ColumnInfo(name = "drawing_enabled") var isDrawingEnabled: Boolean = true,
    @ColumnInfo(name = "online") var online: Boolean = false,
    @ColumnInfo(name = "status") var status: Int = 1,
    @ColumnInfo(name = "status_change_date") var statusChangeDate: Long = 0,
    @ColumnInfo(name = "image_url") var profileImageURL: String? = null,
    @ColumnInfo(name = "device_id") var deviceId: String? = null,
) {
    /**
     * Uses status as an index into ParticipantStatus values; a status below 0 or at least the enum
     * size throws ArrayIndexOutOfBoundsException.
     */
    fun getStatusEnum(): ParticipantStatus {
        return ParticipantStatus.values()[status]
    }
}
