/*
 * Reports nearby WiFi networks to a DiscoveryListener by registering a receiver for scan-result
 * broadcasts and then requesting a scan. Each SSID is reported once per startDiscovery call and is
 * never reported lost, and networks already joined are not flagged as secured. stopDiscovery
 * unregisters the receiver only when a start came before it.
 */
package com.zalrorex.liveboard.network.wifi.hotspot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.zalrorex.liveboard.network.wifi.Discovery;
import com.zalrorex.liveboard.network.wifi.DiscoveryListener;
import com.zalrorex.liveboard.network.wifi.EndpointData;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for WiFi discovery (SSID scanning)
 */
public class HotspotDiscovery extends Discovery {

    private WifiManager mWifiManager;

    private BroadcastReceiver mAvailableWifiNetworksReceiver;

    /**
     * Guards stopDiscovery, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean mDiscoveryStarted;

    public HotspotDiscovery(Context context) {
        super(context);
    }

    @Override
    public void startDiscovery(final DiscoveryListener listener) {
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        mAvailableWifiNetworksReceiver = new BroadcastReceiver() {
            // Lives inside the receiver, so every startDiscovery begins with an empty list of
            // reported SSIDs.
            private List<String> mAddedHotspotList = new ArrayList<>();

            final ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    List<ScanResult> scanResults = mWifiManager.getScanResults();

                    for (ScanResult scanResult : scanResults) {
                        // A result of -1 skips the network, 0 leaves it unsecured, and any other
                        // value marks it secured unless it is already connected.
                        int hotspotSecurity = HotspotHelper.resolveSecurity(scanResult.capabilities.toUpperCase());

                        if (!mAddedHotspotList.contains(scanResult.SSID) && hotspotSecurity != -1) {
                            // The SSID is used for both constructor arguments.
                            EndpointData endPoint = new EndpointData(scanResult.SSID, scanResult.SSID);

                            // Secured networks we are already connected to need no password
                            if (hotspotSecurity != 0
                                    && !HotspotHelper.isConnectedToNetwork(connectivityManager, mWifiManager, scanResult.SSID)) {
                                endPoint.setSecured(true);
                            }

                            listener.onEndpointFound(endPoint);
                            // Recorded after notifying, so later scan results that list this SSID
                            // again are ignored.
                            mAddedHotspotList.add(scanResult.SSID);
                        }
                    }
                }
            }
        };

        // Registered before startScan so the results of this scan are not missed; scan results
        // that any other source triggers are delivered here too.
        mContext.registerReceiver(mAvailableWifiNetworksReceiver,
                new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        mDiscoveryStarted = true;

        mWifiManager.startScan();
    }

    @Override
    public void stopDiscovery() {
        if (mDiscoveryStarted) {
            mContext.unregisterReceiver(mAvailableWifiNetworksReceiver);
            mDiscoveryStarted = false;
        }
    }
}
