/*
 * A session participant, read from JSON under the SerializedName keys and also handled by Firebase
 * Realtime Database. Getters marked with Firebase's Exclude (id, owner, selection, drawing id,
 * local IP) are left out when Firebase serializes the object. The remaining getters map by their
 * bean names.
 */
package com.zalrorex.liveboard.network.data;

import com.google.firebase.database.Exclude;
import com.google.gson.annotations.SerializedName;

public class ParticipantData {

    private long mDrawingId;
    @SerializedName("_id")
    private String mId;
    @SerializedName("name")
    private String mName;
    @SerializedName("isOwner")
    private Boolean mOwner;
    @SerializedName("profileImageExists")
    private boolean mProfileImageExists;
    /**
     * Defaults to true, so a participant whose JSON lacks drawingEnabled may draw.
     * mProfileImageExists defaults to false instead.
     */
    @SerializedName("drawingEnabled")
    private boolean mDrawingEnabled = true;
    /**
     * Has only a getter here, so it keeps its default of false.
     */
    private boolean mSelected;
    private String mLocalIpAddress;
    private String mProfileImageUrl;
    private Boolean mOnline;
    private String mDeviceId;

    @Exclude
    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    @Exclude
    public boolean isOwner() {
        // A missing owner flag (null) reads as false.
        return mOwner != null && mOwner;
    }

    public void setOwner(Boolean owner) {
        mOwner = owner;
    }

    public boolean isDrawingEnabled() {
        return mDrawingEnabled;
    }

    public void setDrawingEnabled(boolean drawingEnabled) {
        mDrawingEnabled = drawingEnabled;
    }

    public boolean isProfileImageExists() {
        return mProfileImageExists;
    }

    public String getProfileImageUrl() {
        return mProfileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        mProfileImageUrl = profileImageUrl;
    }

    @Exclude
    public boolean isSelected() {
        return mSelected;
    }

    @Exclude
    public long getDrawingId() {
        return mDrawingId;
    }

    public void setDrawingId(long drawingId) {
        this.mDrawingId = drawingId;
    }

    @Exclude
    public String getLocalIpAddress() {
        return mLocalIpAddress;
    }

    public void setLocalIpAddress(String localIpAddress) {
        mLocalIpAddress = localIpAddress;
    }

    /**
     * Returns the boxed value, so it may be null, unlike isOwner, which turns null into false.
     */
    public Boolean getOnline() {
        return mOnline;
    }

    public void setOnline(Boolean online) {
        mOnline = online;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }
}
