/*
 * Tracks WiFi Direct group owners and reports them to a DiscoveryListener as they appear and
 * disappear. startDiscovery registers a receiver for P2P state and peer-change broadcasts, then
 * asks the framework to discover peers. Each peer change triggers an asynchronous peer request,
 * and its result is compared with the addresses already reported. State changes map to
 * onDiscoverySuccess or onDiscoveryFailure, and a failed discoverPeers call passes its reason
 * code.
 */
package com.zalrorex.liveboard.network.wifi.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import com.zalrorex.liveboard.network.wifi.Discovery;
import com.zalrorex.liveboard.network.wifi.DiscoveryListener;
import com.zalrorex.liveboard.network.wifi.EndpointData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class for WiFi Direct discovery
 */
public class WifiDirectDiscovery extends Discovery {
    private WifiP2pManager mManager;

    private WifiP2pManager.Channel mChannel;

    private BroadcastReceiver mWifiDirectReceiver;

    private boolean mDiscoveryStarted;

    public WifiDirectDiscovery(Context context) {
        super(context);

        mManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // The channel is bound to the main looper, so P2P callbacks such as onPeersAvailable run
        // on the main thread; no channel-lost listener is given.
        mChannel = mManager.initialize(context, context.getMainLooper(), null);
    }

    @Override
    public void startDiscovery(final DiscoveryListener listener) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

        mWifiDirectReceiver = new BroadcastReceiver() {
            // Holds the device addresses currently reported as found; it starts fresh on each
            // startDiscovery because it lives in the receiver.
            private List<String> mAddedDeviceIdList = new ArrayList<>();

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                    // A missing extra yields -1, which, like any state other than enabled, is
                    // reported as a failure with a null reason.
                    int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                    if (state != WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                        listener.onDiscoveryFailure(null);
                    } else {
                        listener.onDiscoverySuccess();
                    }
                } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                    // Request available peers from the WiFi P2P manager.
                    // This is an asynchronous call, the result is delivered to PeerListListener.onPeersAvailable()
                    mManager.requestPeers(mChannel, new WifiP2pManager.PeerListListener() {
                        @Override
                        public void onPeersAvailable(WifiP2pDeviceList peers) {
                            // Copies the peers into a List for the two passes below.
                            List<WifiP2pDevice> deviceList = new ArrayList<>(peers.getDeviceList());

                            addNewDevices(deviceList);
                            removeLostDevices(deviceList);
                        }
                    });
                }
            }

            private void addNewDevices(List<WifiP2pDevice> deviceList) {
                // Add new peers to the listener
                for (WifiP2pDevice device : deviceList) {
                    // Only group owners with status CONNECTED or AVAILABLE are reported, and each
                    // address only once; a device that later meets both conditions is picked up on
                    // a later peer change.
                    if (device.isGroupOwner() && !mAddedDeviceIdList.contains(device.deviceAddress)) {
                        if (device.status == WifiP2pDevice.CONNECTED || device.status == WifiP2pDevice.AVAILABLE) {
                            EndpointData endpoint = new EndpointData(device.deviceAddress, device.deviceName);
                            listener.onEndpointFound(endpoint);

                            mAddedDeviceIdList.add(device.deviceAddress);
                        }
                    }
                }
            }

            // Example: with A and B reported and the new peers holding group owners A and C, C was
            // added above and B is dropped here with onEndpointLost(B).
            private void removeLostDevices(List<WifiP2pDevice> deviceList) {
                // Remove peers which are no longer in the new received list
                Iterator<String> iterator = mAddedDeviceIdList.iterator();
                while (iterator.hasNext()) {
                    String deviceId = iterator.next();
                    boolean deviceFound = false;

                    for (WifiP2pDevice device : deviceList) {
                        // A device counts as present only while it is a group owner; a tracked
                        // device still listed but with another status stays reported.
                        if (device.isGroupOwner() && device.deviceAddress.equals(deviceId)) {
                            deviceFound = true;
                            break;
                        }
                    }

                    if (!deviceFound) {
                        // Removing through the iterator avoids ConcurrentModificationException on
                        // the list being walked.
                        iterator.remove();
                        listener.onEndpointLost(deviceId);
                    }
                }
            }
        };

        mContext.registerReceiver(mWifiDirectReceiver, intentFilter);
        
        mDiscoveryStarted = true;

        // onSuccess only means the request was accepted; peers arrive later through the
        // peers-changed broadcast.
        mManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reasonCode) {
                // The int reason code is boxed into the Object parameter.
                listener.onDiscoveryFailure(reasonCode);
            }
        });
    }

    @Override
    public void stopDiscovery() {
        if (mDiscoveryStarted) {
            mContext.unregisterReceiver(mWifiDirectReceiver);

            mDiscoveryStarted = false;
        }
    }
}
