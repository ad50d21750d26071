/*
 * Defines the one-byte keep-alive frame that clients send and the server's test for it.
 */
package com.zalrorex.liveboard.network.wifi.wifidirect.connection;

import java.util.Arrays;

public class KeepAliveUtils {

    public static final byte[] KEEP_ALIVE_DATA = {(byte) 1};

    public static boolean isKeepAliveData(byte[] messageBytes) {
        return Arrays.equals(KEEP_ALIVE_DATA, messageBytes);
    }
}
