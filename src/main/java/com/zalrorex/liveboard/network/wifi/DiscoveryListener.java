package com.zalrorex.liveboard.network.wifi;

/**
 * A listener for getting notified when discoverable end point becomes available/lost
 */
public interface DiscoveryListener {
    /**
     * The endpoint's id is the value later passed to onEndpointLost.
     */
    void onEndpointFound(EndpointData endpoint);

    void onEndpointLost(String id);

    void onDiscoverySuccess();

    /**
     * The reason's type depends on the caller and may be null.
     */
    void onDiscoveryFailure(Object reason);
}
