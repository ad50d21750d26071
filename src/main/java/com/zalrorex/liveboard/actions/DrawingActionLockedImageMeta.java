/*
 * Locked variant of image metadata, serialized as "lockedImageMeta", that converts to a locked
 * image action instead of a URL image, copying the same fields as its parent.
 */
package com.zalrorex.liveboard.actions;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(DrawingActionLockedImageMeta.NAME)
public class DrawingActionLockedImageMeta extends DrawingActionImageMeta {

    public static final String NAME = "lockedImageMeta";

    public DrawingActionLockedImageMeta(){
        super(true);
    }

    protected DrawingActionLockedImageMeta(boolean writeVersion) {
        super(writeVersion);
    }

    /**
     * The covariant return type gives callers a DrawingActionLockedImage without a cast; as in the
     * parent, duration is not copied.
     */
    @Override
    public DrawingActionLockedImage convertToImage() {
        DrawingActionLockedImage image = new DrawingActionLockedImage(false);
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
}
