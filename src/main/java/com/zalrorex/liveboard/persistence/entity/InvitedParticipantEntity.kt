/*
 * Maps one row of the Room table invited_participant, linking a drawing to participant info with
 * an optional contact id and email.
 */
package com.zalrorex.liveboard.persistence.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Each participant info string can be invited only once per drawing, which the unique index
 * enforces.
 */
@Entity(
    tableName = "invited_participant",
    indices = [Index(
        name = "unique_invited_participant__drawing_id__participant_info",
        value = ["_drawing_id", "_participant_info"],
        unique = true
    )]
)
class InvitedParticipantEntity (
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") var id: Long,
    @ColumnInfo(name = "_drawing_id") var drawingId: Long,
    @ColumnInfo(name = "_participant_info") var participantInfo: String,
    @ColumnInfo(name = "_contact_id") var contactId: String?,
    @ColumnInfo(name = "_email") var email: String?
)
