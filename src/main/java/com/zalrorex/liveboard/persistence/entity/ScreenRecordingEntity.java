/*
 * Plain mutable holder for one screen recording's fields: a numeric id, a video file name, a name,
 * a creation value and a group id, each read and written through a getter and setter pair with no
 * checks.
 */
package com.zalrorex.liveboard.persistence.entity;

public class ScreenRecordingEntity {

    private long mId;

    private String mVideoFileName;

    private String mName;

    /**
     * Boxed Long, so unlike mId it can be null when no creation date has been set.
     */
    private Long mCreatedDate;

    private String mGroupId;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getVideoFileName() {
        return mVideoFileName;
    }

    public void setVideoFileName(String videoFileName) {
        mVideoFileName = videoFileName;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Long getCreatedDate() {
        return mCreatedDate;
    }

    public void setCreatedDate(Long createdDate) {
        mCreatedDate = createdDate;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public void setGroupId(String groupId) {
        mGroupId = groupId;
    }
}
