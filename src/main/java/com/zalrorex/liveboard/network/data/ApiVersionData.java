/*
 * Holds the server's API version number, null when omitted.
 */
package com.zalrorex.liveboard.network.data;

public class ApiVersionData {

    private Integer apiVersion;

    public Integer getApiVersion() {
        return apiVersion;
    }
}
