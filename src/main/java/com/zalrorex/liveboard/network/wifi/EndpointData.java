/*
 * A serializable holder of an endpoint id and password that exposes both read-only through
 * getters.
 */
package com.zalrorex.liveboard.network.wifi;

import java.io.Serializable;

public class EndpointData implements Serializable {

    private String mEndpointId;
    private String mPassword;

    public String getEndpointId() {
        return mEndpointId;
    }

    public String getPassword() {
        return mPassword;
    }

}
