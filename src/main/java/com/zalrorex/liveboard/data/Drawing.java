/*
 * Describes one drawing: its id, name, timestamps, deletion mark, folder id, grade and subject,
 * drawing data, background action, serialized display metrics and a filtering switch. Jackson
 * reads and writes the fields marked @JsonProperty under the JSON keys given there. The
 * class-level annotation makes Jackson skip unknown keys in incoming JSON instead of failing the
 * read. The other fields are reached only through their getters and setters.
 */
package com.zalrorex.liveboard.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zalrorex.liveboard.actions.Action;

/**
 * Lets older or newer JSON with extra keys still load, with those keys dropped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Drawing {
    private int mId;
    @JsonProperty("name")
    private String mName;
    private long mLastModified;
    private long mCreatedDate;
    /**
     * Only a flag; setting it changes no other field.
     */
    private boolean mMarkedDeleted;
    private int mFolderId;

    @JsonProperty("grade")
    private String mGrade;

    @JsonProperty("subject")
    private String mSubject;

    @JsonProperty("data")
    private DrawingData mDrawingData;

    /**
     * Stored as an Action object under the key "bg", so Jackson must be able to read and write
     * that type as well.
     */
    @JsonProperty("bg")
    private Action mBackgroundAction;

    /**
     * Kept as an opaque string under "metrics"; this class never parses it.
     */
    @JsonProperty("metrics")
    private String mSerializedDisplayMetrics;

    @JsonProperty("filteringEnabled")
    private boolean mFilteringEnabled;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public boolean isMarkedDeleted() {
        return mMarkedDeleted;
    }

    public void setMarkedDeleted(boolean markedDeleted) {
        this.mMarkedDeleted = markedDeleted;
    }

    public long getLastModified() {
        return mLastModified;
    }

    public void setLastModified(long lastModified) {
        this.mLastModified = lastModified;
    }

    public long getCreatedDate() {
        return mCreatedDate;
    }

    public void setCreatedDate(long createdDate) {
        this.mCreatedDate = createdDate;
    }

    public DrawingData getDrawingData() {
        return mDrawingData;
    }

    public void setDrawingData(DrawingData drawingData) {
        this.mDrawingData = drawingData;
    }

    public Action getBackgroundAction() {
        return mBackgroundAction;
    }

    public void setBackgroundAction(Action backgroundAction) {
        this.mBackgroundAction = backgroundAction;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        this.mSubject = subject;
    }

    public String getGrade() {
        return mGrade;
    }

    public void setGrade(String grade) {
        this.mGrade = grade;
    }

    public int getFolderId() {
        return mFolderId;
    }

    public void setFolderId(int folderId) {
        this.mFolderId = folderId;
    }

    public String getSerializedDisplayMetrics() {
        return mSerializedDisplayMetrics;
    }

    public void setSerializedDisplayMetrics(String serializedDisplayMetrics) {
        this.mSerializedDisplayMetrics = serializedDisplayMetrics;
    }

    public boolean isFilteringEnabled() {
        return mFilteringEnabled;
    }

    public void setFilteringEnabled(boolean filteringEnabled) {
        this.mFilteringEnabled = filteringEnabled;
    }
}
