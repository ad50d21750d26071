/*
 * Holds one row of group metadata as Room reads it from a query result, matching each field to the
 * result column named in its ColumnInfo annotation, so a query must use exactly these column
 * names.
 */
package com.zalrorex.liveboard.persistence.models

import androidx.room.ColumnInfo

/**
 * Only id must be given; colors, owner and name stay null, and dates and counts stay 0 when not
 * set.
 */
data class GroupMetaFull(
  @ColumnInfo(name = "_server_id")             var id: String,
  @ColumnInfo(name = "_primary_color")         var primaryColor: Int? = null,
  @ColumnInfo(name = "_primary_color_dark")    var primaryColorDark: Int? = null,
  @ColumnInfo(name = "_owner_id")              var ownerId: String? = null,
  @ColumnInfo(name = "_name")                  var name: String? = null,
  @ColumnInfo(name = "owner_name")            var ownerName: String? = null,
  @ColumnInfo(name = "_created_date")          var createdDate: Long = 0L,
  @ColumnInfo(name = "_modified_date")         var modifiedDate: Long = 0L,
  @ColumnInfo(name = "boards_count")         var boardsCount: Long = 0L,
  @ColumnInfo(name = "recordings_count")         var recordingsCount: Long = 0L,
  @ColumnInfo(name = "members_count")         var membersCount: Long = 0L,
)
