/*
 * Wraps one gallery entry of any type in a plain Object, and each is-method reports its kind with
 * instanceof. When the object is null, every check returns false.
 */
package com.zalrorex.liveboard.data;

import com.zalrorex.liveboard.network.data.FirebaseCloudDrawingMeta;

public class GalleryItem {

    private Object mObject;

    public boolean isFolder() {
        return mObject instanceof Folder;
    }

    public boolean isCloudFolder() {
        return mObject instanceof CloudFolder;
    }

    public boolean isCloudDrawingMeta() {
        return mObject instanceof FirebaseCloudDrawingMeta;
    }

    public boolean isScreenRecording() {
        return mObject instanceof ScreenRecording;
    }

    public Object getObject() {
        return mObject;
    }

    public void setObject(Object object) {
        this.mObject = object;
    }

}
