package com.zalrorex.liveboard.network.wifi;

/**
 * Acts like a base class for discovery managers (eg. Nearby discovery manager).
 */
public abstract class Discovery {

}
