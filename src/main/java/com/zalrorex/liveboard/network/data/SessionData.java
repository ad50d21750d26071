/*
 * A session as returned by the server, with boxed timestamps and flags that are null when omitted.
 * wrapToDrawing copies it into a new DrawingEntity: id becomes serverId, updatedAt becomes
 * lastModified and createdAt becomes createdDate. The code and displayMetrics fields are not
 * copied.
 */
package com.zalrorex.liveboard.network.data;

import com.zalrorex.liveboard.persistence.entity.DrawingEntity;

public class SessionData {

    private String id;
    private String name;
    private String ownerId;
    private String thumbnailUrl;
    /**
     * These are boxed Longs, so a missing time stays null rather than 0 and is passed to the
     * entity as it stands.
     */
    private Long updatedAt;
    private Long createdAt;
    private Long startTime;
    private Long endTime;
    private String groupId;
    private Boolean shared;
    private String code;
    private Boolean finished;
    private Boolean initialized;
    private DisplaySettings displayMetrics;


    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getCode() {
        return code;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public Long getUpdatedAt() {
        return updatedAt;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public String getGroupId() {
        return groupId;
    }

    public Boolean getShared() {
        return shared;
    }

    public Boolean getFinished() {
        return finished;
    }

    public Boolean getInitialized() {
        return initialized;
    }

    public DisplaySettings getDisplayMetrics() {
        return displayMetrics;
    }

    /**
     * Needs a non-null SessionData, since every getter is called on it directly.
     */
    public static DrawingEntity wrapToDrawing(SessionData data) {
        DrawingEntity drawing = new DrawingEntity();
        drawing.setServerId(data.getId());
        drawing.setOwnerId(data.getOwnerId());
        drawing.setGroupId(data.getGroupId());
        drawing.setName(data.getName());
        drawing.setThumbnailURL(data.getThumbnailUrl());
        drawing.setLastModified(data.getUpdatedAt());
        drawing.setCreatedDate(data.getCreatedAt());
        drawing.setStartTime(data.getStartTime());
        drawing.setEndTime(data.getEndTime());
        // A null flag becomes false: shared null gives false, shared true gives true. finished and
        // initialized follow the same rule.
        drawing.setShared((data.getShared() != null) && data.getShared());
        drawing.setFinished((data.getFinished() != null) && data.getFinished());
        drawing.setInitialized((data.getInitialized() != null) && data.getInitialized());
        // Filtering is switched off and the deleted mark cleared for every wrapped drawing,
        // whatever the server data says.
        drawing.setFilteringEnabled(false);
        drawing.setMarkedDeleted(false);
        return drawing;
    }
}
