/*
 * Metadata record for one uploaded drawing that links the drawing node to its storage thumbnails.
 * FirebaseCloudUtility.uploadDrawing fills and pushes it under cloud-drawings-meta,
 * loadDrawingsMeta reads the records back, and deleteCloudDrawing takes its fields to remove
 * everything it points to.
 */
package com.zalrorex.liveboard.network.data;

import com.google.firebase.database.Exclude;

public class FirebaseCloudDrawingMeta {

    private String mId;

    private String mDrawingName;

    private String mUserId;

    /**
     * Pushed key of the drawing node under cloud-drawings.
     */
    private String mCloudDrawingId;

    /**
     * Storage path returned by uploadFileToStorage; it stays null when the thumbnail file could
     * not be opened.
     */
    private String mCloudDrawingThumbnailUri;

    /**
     * Milliseconds from System.currentTimeMillis taken on the uploading device when the metadata
     * was built.
     */
    private long mUploadedTime;

    /**
     * Gson JSON object from page index strings to storage paths, such as page 2 stored under "2";
     * deleteCloudDrawing parses it back to delete each page thumbnail.
     */
    private String mSerializedPageThumbnailUris;

    /**
     * Excluding the getter keeps the id out of what is written. loadDrawingsMeta sets it from the
     * child key after reading, and deleteCloudDrawing needs it as metaId.
     */
    @Exclude
    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getDrawingName() {
        return mDrawingName;
    }

    public void setDrawingName(String drawingName) {
        mDrawingName = drawingName;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getCloudDrawingId() {
        return mCloudDrawingId;
    }

    public void setCloudDrawingId(String cloudDrawingId) {
        mCloudDrawingId = cloudDrawingId;
    }

    public String getCloudDrawingThumbnailUri() {
        return mCloudDrawingThumbnailUri;
    }

    public void setCloudDrawingThumbnailUri(String cloudDrawingThumbnailUri) {
        mCloudDrawingThumbnailUri = cloudDrawingThumbnailUri;
    }

    public long getUploadedTime() {
        return mUploadedTime;
    }

    public void setUploadedTime(long uploadedTime) {
        mUploadedTime = uploadedTime;
    }

    public String getSerializedPageThumbnailUris() {
        return mSerializedPageThumbnailUris;
    }

    public void setSerializedPageThumbnailUris(String serializedPageThumbnailUris) {
        mSerializedPageThumbnailUris = serializedPageThumbnailUris;
    }

}
