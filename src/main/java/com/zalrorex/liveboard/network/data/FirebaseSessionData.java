/*
 * Realtime Database value object for a session: start time, code, an individual-mode flag and
 * serialized display metrics. @PropertyName on each getter fixes the stored key, so the properties
 * map to startTime, code, individualModeEnabled and dm.
 */
package com.zalrorex.liveboard.network.data;

import com.google.firebase.database.PropertyName;

public class FirebaseSessionData {

    private String mStartTime;

    private String mCode;

    private boolean mIndividualModeEnabled;

    private String mSerializedDisplayMetrics;

    @PropertyName("startTime")
    public String getStartTime() {
        return mStartTime;
    }

    public void setStartTime(String startTime) {
        mStartTime = startTime;
    }

    @PropertyName("code")
    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    @PropertyName("individualModeEnabled")
    public boolean isIndividualModeEnabled() {
        return mIndividualModeEnabled;
    }

    public void setIndividualModeEnabled(boolean individualModeEnabled) {
        mIndividualModeEnabled = individualModeEnabled;
    }

    /**
     * Stored under the short key dm instead of a name derived from the getter; changing this
     * annotation changes which stored key the value is read from and written to.
     */
    @PropertyName("dm")
    public String getSerializedDisplayMetrics() {
        return mSerializedDisplayMetrics;
    }

    public void setSerializedDisplayMetrics(String serializedDisplayMetrics) {
        mSerializedDisplayMetrics = serializedDisplayMetrics;
    }

}
