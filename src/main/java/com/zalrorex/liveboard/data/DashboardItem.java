/*
 * Holds one dashboard entry that is either a drawing or a screen recording in an untyped field,
 * with type checks callers use before casting getObject.
 */
package com.zalrorex.liveboard.data;

import com.zalrorex.liveboard.persistence.entity.DrawingEntity;
import com.zalrorex.liveboard.persistence.entity.ScreenRecordingEntity;

public class DashboardItem {
    private Object mObject;

    public boolean isScreenRecording(){
        return mObject instanceof ScreenRecordingEntity;
    }

    public boolean isDrawing(){
        return mObject instanceof DrawingEntity;
    }

    public Object getObject() {
        return mObject;
    }

    public void setObject(Object object) {
        mObject = object;
    }
}
