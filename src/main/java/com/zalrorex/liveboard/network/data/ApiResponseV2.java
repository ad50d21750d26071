/*
 * Envelope of a V2 response: a typed payload or an error, either possibly null.
 */
package com.zalrorex.liveboard.network.data;

public class ApiResponseV2<T> {

    private T payload;
    private ApiErrorV2 error;

    public T getPayload() {
        return payload;
    }

    public ApiErrorV2 getError() {
        return error;
    }
}
