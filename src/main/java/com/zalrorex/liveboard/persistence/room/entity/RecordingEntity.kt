/*
 * Defines the Room table that holds one row per recording, keyed by a generated id. The table has
 * a unique index on server_id. Status, type and upload state are stored as integer ordinals
 * through the three field-level converters. Every column has a default, so an entity can be built
 * empty and filled in field by field.
 */
package com.zalrorex.liveboard.persistence.room.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import androidx.room.TypeConverters

/**
 * The unique index rejects a second row with the same non-null server_id, but SQLite lets many
 * rows keep server_id null without colliding.
 */
@Entity(
    tableName = "recording",
    indices = [Index(name = "unique_recording__server_id", value = ["server_id"], unique = true)]
)
/**
 * Leaving id at 0 lets Room assign the next row id on insert, since autoGenerate treats 0 as
 * unset.
 */
data class RecordingEntity(

    @ColumnInfo(name = "id")
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,

    @ColumnInfo(name = "server_id")
    var serverId: String? = null,

    @ColumnInfo(name = "group_id")
    var groupId: String? = null,

    @ColumnInfo(name = "session_id")
    var sessionId: String? = null,

    @ColumnInfo(name = "owner_id")
    var ownerId: String? = null,

    @ColumnInfo(name = "name")
    var name: String? = null,

    @ColumnInfo(name = "local_file_name")
    var localFileName: String? = null,

    @ColumnInfo(name = "thumbnail_url")
    var thumbnailUrl: String? = null,

    @ColumnInfo(name = "file_size")
    var fileSize: Long = 0,

    @ColumnInfo(name = "file_extension")
    var fileExtension: String? = null,

    @ColumnInfo(name = "mime_type")
    var mimeType: String? = null,

    @ColumnInfo(name = "created_date")
    var createdDate: Long = 0,

    @ColumnInfo(name = "updated_date")
    var updatedDate: Long = 0,

    @ColumnInfo(name = "status")
    @TypeConverters(RecordingStatusConverter::class)
    var status: RecordingStatus = RecordingStatus.INITIALIZED,

    @ColumnInfo(name = "type")
    @TypeConverters(RecordingTypeConverter::class)
    var type: RecordingType = RecordingType.NOT_RECOGNIZED,

    @ColumnInfo(name = "shared")
    var shared: Boolean = false,

    @ColumnInfo(name = "upload_state")
    @TypeConverters(RecordingUploadStateConverter::class)
    var uploadState: UploadState = UploadState.NOT_UPLOADED
)
