/*
 * Error part of a V2 response, whose message ConferenceManager shows.
 */
package com.zalrorex.liveboard.network.data;

public class ApiErrorV2 {

    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
