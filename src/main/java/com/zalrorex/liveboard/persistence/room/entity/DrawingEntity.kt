/*
 * Maps one drawing to a row of the "drawing" table: server and owner ids, timestamps, status
 * flags, display and thumbnail data and a board configuration. Room binds each property to the
 * column named in its annotation, so a property can be renamed freely, but changing a column name
 * changes the schema.
 */
package com.zalrorex.liveboard.persistence.room.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.zalrorex.liveboard.persistence.models.BoardConfiguration

/**
 * Room treats the default id of 0 as unset and generates a key on insert. Since no index is
 * declared, two rows may share a _server_id. The configuration is kept in one column through
 * BoardConfigurationConverter.
 */
@Entity(tableName = "drawing")
class DrawingEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    var id: Long = 0,

    @ColumnInfo(name = "_server_id")
    var serverId: String? = null,

    @ColumnInfo(name = "_owner_id")
    var ownerId: String? = null,

    @ColumnInfo(name = "_initialized")
    var isInitialized: Boolean = false,

    @ColumnInfo(name = "_created_date")
    var createdDate: Long = 0,

    @ColumnInfo(name = "_modified_date")
    var lastModified: Long = 0,

    @ColumnInfo(name = "_start_time")
    var startTime: Long? = null,

    @ColumnInfo(name = "_end_time")
    var endTime: Long? = null,

    @ColumnInfo(name = "_marked_deleted")
    var isMarkedDeleted: Boolean = false,

    @ColumnInfo(name = "_name")
    var name: String? = null,

    @ColumnInfo(name = "_group_id")
    var groupId: String? = null,

    @ColumnInfo(name = "_display_metrics")
    var serializedDisplayMetrics: String? = null,

    @ColumnInfo(name = "_filtering_enabled")
    var isFilteringEnabled: Boolean = false,

    @ColumnInfo(name = "_thumbnail_url")
    var thumbnailURL: String? = null,

    @ColumnInfo(name = "_shared")
    var isShared: Boolean = false,

    @ColumnInfo(name = "_finished")
    var isFinished: Boolean = false,

    @ColumnInfo(name = "_chat_enabled")
    var isChatEnabled: Boolean = false,

    @ColumnInfo(name = "_removed")
    var isRemoved: Boolean = false,

    @ColumnInfo(name = "session_configuration")
    @TypeConverters(BoardConfigurationConverter::class)
    var configuration: BoardConfiguration = BoardConfiguration()
)
