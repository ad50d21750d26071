/*
 * Gson-mapped record of a session owner's status, host name and participant metadata, the last
 * read from the JSON key meta.
 */
package com.zalrorex.liveboard.network.data;

import com.google.gson.annotations.SerializedName;

public class SessionOwnerData {

    private SessionData.Status status;

    @SerializedName("hostName")
    private String mHostName;

    @SerializedName("meta")
    private ParticipantMetaData metaData;

    public SessionData.Status getStatus() {
        return status;
    }

    public void setStatus(SessionData.Status status) {
        this.status = status;
    }

    public String getHostName() {
        return mHostName;
    }

    public void setHostName(String hostName) {
        mHostName = hostName;
    }

    public ParticipantMetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(ParticipantMetaData metaData) {
        this.metaData = metaData;
    }
}
