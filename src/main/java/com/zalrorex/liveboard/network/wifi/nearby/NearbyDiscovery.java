/*
 * Extends Discovery with a GoogleApiClient that is held in a private field and returned by a
 * getter.
 */
package com.zalrorex.liveboard.network.wifi.nearby;

import com.google.android.gms.common.api.GoogleApiClient;
import com.zalrorex.liveboard.network.wifi.Discovery;

public class NearbyDiscovery extends Discovery {

    private GoogleApiClient mGoogleApiClient;

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

}
