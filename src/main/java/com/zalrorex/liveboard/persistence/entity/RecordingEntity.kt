/*
 * Describes one row of the recording table: each property maps to a named column, and the status,
 * type and uploadState enums pass through field-level converters that store their ordinal as an
 * integer. Every property has a default, so an instance can be built empty and filled in later.
 */
package com.zalrorex.liveboard.persistence.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import androidx.room.TypeConverters

/**
 * The unique index rejects a second row with the same non-null server_id, while SQLite treats
 * NULLs as distinct, so any number of rows may share a null server_id.
 */
@Entity(
    tableName = "recording",
    indices = [
        Index(name = "unique_recording__server_id", value = ["server_id"], unique = true)
    ]
)
/**
 * An id left at 0 lets Room generate the key on insert; new rows start as INITIALIZED,
 * NOT_RECOGNIZED and NOT_UPLOADED.
 */
data class RecordingEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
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

    @TypeConverters(RecordingStatusConverter::class)
    @ColumnInfo(name = "status")
    var status: RecordingStatus = RecordingStatus.INITIALIZED,

    @TypeConverters(RecordingTypeConverter::class)
    @ColumnInfo(name = "type")
    var type: RecordingType = RecordingType.NOT_RECOGNIZED,

    @ColumnInfo(name = "shared")
    var shared: Boolean = false,

    @TypeConverters(RecordingUploadStateConverter::class)
    @ColumnInfo(name = "upload_state")
    var uploadState: UploadState = UploadState.NOT_UPLOADED
)
