/*
 * Reports the outcome of an operation that has no result, through onSuccess or onFailure.
 */
package com.zalrorex.liveboard.domain;

public interface Callback {

    void onSuccess();

    void onFailure();

}
