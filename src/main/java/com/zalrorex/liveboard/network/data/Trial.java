/*
 * Trial state, serialized together with AccountData, with public fields.
 */
package com.zalrorex.liveboard.network.data;

import java.io.Serializable;

public class Trial implements Serializable {
    public boolean expired;
    public long expiresIn;
}
