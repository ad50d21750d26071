/*
 * Row of the `group` table: local and server ids, owner, boxed timestamps, a name, two color ints
 * and the invited emails held as one string.
 */
package com.zalrorex.liveboard.persistence.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * The unique index on _server_id rejects a second row with the same server id, so writes for a
 * group that is already stored must reuse or replace its row. SQLite still allows several rows
 * whose server id is NULL. Because group is an SQL keyword, hand-written queries must quote the
 * table name.
 */
@Entity(tableName = "group", indices = {
        @Index(name = "unique_group__server_id", value = {"_server_id"}, unique = true)
})
public class GroupEntity {
    // Boxed Long with autoGenerate, so a null id lets the database pick the key on insert.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    private Long mId;
    @ColumnInfo(name = "_server_id")
    private String mServerId;
    @ColumnInfo(name = "_owner_id")
    private String mOwnerId;
    // The timestamps are boxed, so they can be absent (NULL) instead of defaulting to 0.
    @ColumnInfo(name = "_created_date")
    private Long mCreatedDate;
    @ColumnInfo(name = "_modified_date")
    private Long mModifiedDate;

    @ColumnInfo(name = "_name")
    private String mName;

    // Both colors are primitive ints, so they are never NULL and read as 0 when unset.
    @ColumnInfo(name = "_primary_color")
    private int mPrimaryColor;
    @ColumnInfo(name = "_primary_color_dark")
    private int mPrimaryColorDark;

    // All invited emails share one text column; splitting them and joining them is left to
    // callers.
    @ColumnInfo(name = "_invited_emails")
    private String mInvitedEmails;

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        this.mId = id;
    }

    public String getServerId() {
        return mServerId;
    }

    public void setServerId(String serverId) {
        this.mServerId = serverId;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public void setOwnerId(String ownerId) {
        this.mOwnerId = ownerId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public Long getCreatedDate() {
        return mCreatedDate;
    }

    public void setCreatedDate(Long createdDate) {
        this.mCreatedDate = createdDate;
    }

    public Long getModifiedDate() {
        return mModifiedDate;
    }

    public void setModifiedDate(Long modifiedDate) {
        this.mModifiedDate = modifiedDate;
    }

    public int getPrimaryColor() {
        return mPrimaryColor;
    }

    public void setPrimaryColor(int primaryColor) {
        this.mPrimaryColor = primaryColor;
    }

    public int getPrimaryColorDark() {
        return mPrimaryColorDark;
    }

    public void setPrimaryColorDark(int primaryColorDark) {
        this.mPrimaryColorDark = primaryColorDark;
    }

    public String getInvitedEmails() {
        return mInvitedEmails;
    }

    public void setInvitedEmails(String invitedEmails) {
        this.mInvitedEmails = invitedEmails;
    }
}
