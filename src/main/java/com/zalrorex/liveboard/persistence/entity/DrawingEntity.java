/*
 * Row of the `drawing` table, with each field mapped to an underscore-prefixed column that Room
 * reads and writes through the getters and setters. Besides the local and server ids and the
 * owner, it keeps state flags (marked deleted, removed, initialized, finished), optional start and
 * end times, a group id, a thumbnail URL, sharing and chat switches, and display metrics stored as
 * one serialized string.
 */
package com.zalrorex.liveboard.persistence.entity;

import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "drawing")
public class DrawingEntity {
    /**
     * Local key assigned by the database: an entity inserted with id 0 gets the next free key, and
     * this key is kept apart from the text server id.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    private long mId;

    /**
     * Text id kept alongside the local numeric key; as a String it may be null.
     */
    @ColumnInfo(name = "_server_id")
    private String mServerId;
    @ColumnInfo(name = "_owner_id")
    private String mOwnerId;
    /**
     * mMarkedDeleted and mRemoved live in separate columns and are set independently. mRemoved
     * starts false explicitly, which matches Java's default for a boolean.
     */
    @ColumnInfo(name = "_marked_deleted")
    private boolean mMarkedDeleted;
    @ColumnInfo(name = "_removed")
    private boolean mRemoved = false;
    @ColumnInfo(name = "_created_date")
    private long mCreatedDate;
    @ColumnInfo(name = "_modified_date")
    private long mLastModified;

    @ColumnInfo(name = "_name")
    private String mName;

    @ColumnInfo(name = "_initialized")
    private boolean mInitialized;

    /**
     * Boxed Long so the column can hold NULL; a caller unboxing getStartTime or getEndTime into a
     * long must check for null first, or it throws.
     */
    @ColumnInfo(name = "_start_time")
    private Long mStartTime;
    @ColumnInfo(name = "_end_time")
    private Long mEndTime;

    @ColumnInfo(name = "_group_id")
    private String mGroupId;

    @ColumnInfo(name = "_thumbnail_url")
    private String mThumbnailURL;

    @ColumnInfo(name = "_shared")
    private boolean mShared;
    @ColumnInfo(name = "_finished")
    private boolean mFinished;
    @ColumnInfo(name = "_chat_enabled")
    private boolean mChatEnabled;

    /**
     * Holds display metrics as one string; whatever writes it decides the format, and this class
     * stores it without parsing.
     */
    @ColumnInfo(name = "_display_metrics")
    private String mSerializedDisplayMetrics;

    /*Outdated field*/
    @Deprecated
    @ColumnInfo(name = "_filtering_enabled")
    private boolean mFilteringEnabled;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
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

    public boolean isInitialized() {
        return mInitialized;
    }

    public void setInitialized(boolean initialized) {
        mInitialized = initialized;
    }

    public long getCreatedDate() {
        return mCreatedDate;
    }

    public void setCreatedDate(long createdDate) {
        this.mCreatedDate = createdDate;
    }

    public long getLastModified() {
        return mLastModified;
    }

    public void setLastModified(long lastModified) {
        this.mLastModified = lastModified;
    }

    public Long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(Long startTime) {
        this.mStartTime = startTime;
    }

    public Long getEndTime() {
        return mEndTime;
    }

    public void setEndTime(Long endTime) {
        this.mEndTime = endTime;
    }

    public boolean isMarkedDeleted() {
        return mMarkedDeleted;
    }

    public void setMarkedDeleted(boolean markedDeleted) {
        this.mMarkedDeleted = markedDeleted;
    }

    @Nullable
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public void setGroupId(String groupId) {
        this.mGroupId = groupId;
    }

    public String getSerializedDisplayMetrics() {
        return mSerializedDisplayMetrics;
    }

    /**
     * Stores the given string unchanged in _display_metrics, whatever the parameter is called.
     */
    public void setSerializedDisplayMetrics(String displayScale) {
        this.mSerializedDisplayMetrics = displayScale;
    }

    /**
     * The field is still mapped to _filtering_enabled, so the column stays in the table and these
     * accessors still read and write it.
     */
    @Deprecated
    public boolean isFilteringEnabled() {
        return mFilteringEnabled;
    }

    @Deprecated
    public void setFilteringEnabled(boolean filteringEnabled) {
        this.mFilteringEnabled = filteringEnabled;
    }

    public String getThumbnailURL() {
        return mThumbnailURL;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.mThumbnailURL = thumbnailURL;
    }

    public boolean isShared() {
        return mShared;
    }

    public void setShared(boolean shared) {
        this.mShared = shared;
    }

    public boolean isFinished() {
        return mFinished;
    }

    public void setFinished(boolean finished) {
        mFinished = finished;
    }

    public boolean isChatEnabled() {
        return mChatEnabled;
    }

    public void setChatEnabled(boolean chatEnabled) {
        mChatEnabled = chatEnabled;
    }

    public boolean isRemoved() {
        return mRemoved;
    }

    public void setRemoved(boolean removed) {
        mRemoved = removed;
    }
}
