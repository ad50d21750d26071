/*
 * Keeps one process-wide DiscoveryManager, created on the first getInstance call. It holds a
 * context, a map from ids to network types and a Discovery object, and it hands out the Google API
 * client of that discovery.
 */
package com.zalrorex.liveboard.network.wifi;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.zalrorex.liveboard.network.BroadcastNetworkTypeHelper;
import com.zalrorex.liveboard.network.wifi.nearby.NearbyDiscovery;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Use this to provide information (eg. google api client) for the created discovery object.
 */
public class DiscoveryManager {

    private Context mContext;
    private Map<String, BroadcastNetworkTypeHelper.NetworkType> mIdNetworkTypeMap;

    private final ScheduledExecutorService mScheduledThreadPool = Executors.newSingleThreadScheduledExecutor();

    /**
     * The instance is created lazily and without synchronization; the context from the first
     * caller is kept for the life of the singleton.
     */
    private static DiscoveryManager instance;

    private Discovery mNearbyDiscovery;

    /**
     * After the first call, the context argument is ignored.
     */
    public static DiscoveryManager getInstance(Context context) {

        if (instance == null){
            instance = new DiscoveryManager(context);
        }
        return instance;
    }

    private DiscoveryManager(Context context) {
        this.mContext = context;
        mIdNetworkTypeMap = new HashMap<>();
    }

    public GoogleApiClient getGoogleApiClient(){
        // This expects the held discovery to be a NearbyDiscovery, since only that type is asked
        // for the client.
        return ((NearbyDiscovery)mNearbyDiscovery).getGoogleApiClient();
    }
}
