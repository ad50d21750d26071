/*
 * A two-way result handler for asynchronous work: one call for a result, one for an error.
 */
package com.zalrorex.liveboard.network;

public interface AsyncCallback<T> {
    void success(T result);
    void failure(Throwable error);
}
