/*
 * Image placement record serialized by Jackson as "imageMeta", holding a target id, image URL,
 * position and size. convertToImage copies these, along with the base action's id, drawing id,
 * creator, order, page and creation time, into a new URL image action. That turns a metadata
 * record into an image action.
 */
package com.zalrorex.liveboard.actions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Registers the locked subtype so Jackson reads "lockedImageMeta" JSON into
 * DrawingActionLockedImageMeta when deserializing through this type.
 */
@JsonSubTypes({
        @JsonSubTypes.Type(value = DrawingActionLockedImageMeta.class, name = DrawingActionLockedImageMeta.NAME)
})
@JsonTypeName(DrawingActionImageMeta.NAME)
public class DrawingActionImageMeta extends Action {

    public static final String NAME = "imageMeta";

    @JsonProperty("tid")
    private String mTargetId;
    @JsonProperty("imageUrl")
    private String mImageUrl;
    // Boxed Integer fields stay null when absent from JSON instead of defaulting to 0.
    @JsonProperty("x")
    private Integer mImageX;
    @JsonProperty("y")
    private Integer mImageY;
    @JsonProperty("width")
    private Integer mWidth;
    @JsonProperty("height")
    private Integer mHeight;
    // Serialized with the record, but convertToImage does not copy it.
    @JsonProperty("duration")
    private long mDuration = 0;


    public DrawingActionImageMeta() {
        super(true);
    }

    protected DrawingActionImageMeta(boolean writeVersion) {
        super(writeVersion);
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.mImageUrl = imageUrl;
    }

    public Integer getImageX() {
        return mImageX;
    }

    public void setImageX(Integer imageX) {
        this.mImageX = imageX;
    }

    public Integer getImageY() {
        return mImageY;
    }

    public void setImageY(Integer imageY) {
        this.mImageY = imageY;
    }

    public Integer getWidth() {
        return mWidth;
    }

    public void setWidth(Integer width) {
        this.mWidth = width;
    }

    public Integer getHeight() {
        return mHeight;
    }

    public void setHeight(Integer height) {
        this.mHeight = height;
    }

    public String getTargetId() {
        return mTargetId;
    }

    public void setTargetId(String targetId) {
        this.mTargetId = targetId;
    }

    public DrawingActionImage convertToImage(){
        // Built with writeVersion false, whereas this class's public constructor passes true.
        DrawingActionUrlImage image = new DrawingActionUrlImage(false);
        image.setId(getId());
        image.setDrawingId(getDrawingId());
        image.setCreatorId(getCreatorId());
        image.setOrder(getOrder());
        image.setPageNumber(getPageNumber());
        image.setCreatedTime(getCreatedTime());
        image.setTargetId(getTargetId());
        image.setImageUrl(getImageUrl());
        image.setX(getImageX());
        image.setY(getImageY());
        image.setWidth(getWidth());
        image.setHeight(getHeight());
        return image;
    }

    @Override
    public String getName() {
        return NAME;
    }

}
