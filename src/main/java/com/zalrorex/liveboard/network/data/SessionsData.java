/*
 * A list of sessions plus a lastUpdated stamp, which is 0 when the response omits it.
 */
package com.zalrorex.liveboard.network.data;

import java.util.List;

public class SessionsData {

    private List<SessionData> data;
    private long lastUpdated;

    public List<SessionData> getData() {
        return data;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }
}
