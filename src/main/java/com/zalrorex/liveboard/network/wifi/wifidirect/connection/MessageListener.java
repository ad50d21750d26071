/*
 * Receives each decoded message frame together with the sender's IP address.
 */
package com.zalrorex.liveboard.network.wifi.wifidirect.connection;

public interface MessageListener {
    void onMessageReceived(byte[] messageBytes, String sourceIpAddress);
}
