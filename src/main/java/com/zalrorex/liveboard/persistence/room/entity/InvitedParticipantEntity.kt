/*
 * Records one participant invited to a drawing, identified by participant info with an optional
 * contact id and email.
 */
package com.zalrorex.liveboard.persistence.room.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "invited_participant",
    indices = [
        Index(
            value = ["_drawing_id", "_participant_info"],
            name = "unique_invited_participant__drawing_id__participant_info",
            unique = true
        )
    ]
)
/**
 * Every argument is required. An id of 0 lets Room generate the key, and each participant info is
 * unique per drawing id.
 */
class InvitedParticipantEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    var id: Long,

    @ColumnInfo(name = "_drawing_id") var drawingId: Long,
    @ColumnInfo(name = "_participant_info") var participantInfo: String,
    @ColumnInfo(name = "_contact_id") var contactId: String?,
    @ColumnInfo(name = "_email") var email: String?
)
