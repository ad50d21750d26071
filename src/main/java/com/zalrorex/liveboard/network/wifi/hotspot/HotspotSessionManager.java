/*
 * Runs a socket-based session over a Wi-Fi access point. The owner turns the hotspot on if needed
 * and opens the server connection, using its DHCP server address as its own. A joiner connects to
 * the owner's network, waits for a matching Wi-Fi broadcast or a 15-second timeout, then opens the
 * client connection to the DHCP gateway. mTurnOffHotspot ties setup to stop(), so the hotspot is
 * switched off on stop only when this manager turned it on or a caller asked for it.
 */
package com.zalrorex.liveboard.network.wifi.hotspot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.zalrorex.liveboard.actions.DrawingAction;
import com.zalrorex.liveboard.network.BroadcastService;
import com.zalrorex.liveboard.network.SessionManager;
import com.zalrorex.liveboard.network.data.ParticipantData;
import com.zalrorex.liveboard.network.wifi.EndpointData;
import com.zalrorex.liveboard.network.wifi.SocketSessionManager;
import com.zalrorex.liveboard.persistence.entity.PageEntity;
import com.zalrorex.liveboard.util.Preferences;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class HotspotSessionManager extends SocketSessionManager {

    /**
     * True only when this manager itself turned the hotspot on; it stays false if the hotspot was
     * already running.
     */
    private boolean mHotspotEnabled;

    /**
     * Tells stop() to switch the hotspot off; it is set when this manager enabled the hotspot, or
     * through setTurnOffHotspot.
     */
    private boolean mTurnOffHotspot;
    /**
     * Pending timeout that ends a join attempt; it is cancelled once the target network is seen
     * connected.
     */
    private ScheduledFuture mConnectionFailureScheduler;

    private final ScheduledExecutorService mScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor();

    private WifiManager mWifiManager;

    /**
     * Set only while waiting to join a network, and null otherwise.
     */
    private BroadcastReceiver mWifiStateChangeReceiver;


    public HotspotSessionManager(BroadcastService service, long sessionId, SessionManager.ParticipantStatus status) {
        super(service, sessionId, status);

        mWifiManager = (WifiManager) mBroadcastService.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }


// CREATING A SESSION


    @Override
    public void createSession(String shareLink) {
        super.createSession(shareLink);

        connecting();
        // An already running hotspot is reused and left on at stop, because mTurnOffHotspot stays
        // false.
        if (!HotspotHelper.isHotspotEnabled(mWifiManager)) {
            mHotspotEnabled = HotspotHelper.enableHotspot(mWifiManager);
            mTurnOffHotspot = mHotspotEnabled;
            // If the hotspot could not be started, the session ends with reason hotspotDisabled
            // and no server connection is made.
            if (!mHotspotEnabled) {
                mConnecting = false;
                stop("hotspotDisabled");
                return;
            }
        }
        createSession();
    }

    private void createSession() {
        initParticipantData(true);
        updateParticipantsAfterDelay(1000);

        createServerConnection();

        connected();
    }

    /**
     * The owner flag picks which DHCP field gives this device's address, and the new entry is
     * appended to the shared participant list.
     */
    private void initParticipantData(boolean owner) {
        String ip = getIpAddress(owner);

        mParticipantData = new ParticipantData();
        mParticipantData.setId(Preferences.USER_ID.get(mBroadcastService, null));
        mParticipantData.setOwner(owner);
        mParticipantData.setName(mParticipantName);
        mParticipantData.setLocalIpAddress(ip);
        saveParticipantId(mParticipantData.getId());

        mParticipantDataList.add(mParticipantData);
    }

    private String getIpAddress(boolean owner) {
        // On its own hotspot the owner is the DHCP server, so its address is serverAddress; a
        // joiner uses the address it was assigned.
        int ip = owner ? mWifiManager.getDhcpInfo().serverAddress : mWifiManager.getDhcpInfo().ipAddress;
        return getAddressFromIntRepresentation(ip);
    }

    /**
     * Zero means no address and gives an empty string. On a little-endian device, 0x0100000A is
     * reversed to 0x0A000001, whose bytes 10, 0, 0, 1 format as 10.0.0.1.
     */
    private String getAddressFromIntRepresentation(int input) {
        byte[] bytes;
        if (input == 0) return "";
        bytes = BigInteger.valueOf(ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ?
                Integer.reverseBytes(input) : input).toByteArray();
        try {
            return InetAddress.getByAddress(bytes).getHostAddress();
        } catch (UnknownHostException e) {
            return "";
        }
    }


// JOINING A SESSION


    @Override
    public void addParticipant(String name, Object object) {
        // Only EndpointData carries the SSID and key needed to join; any other object ends the
        // session with reason failed.
        if (!(object instanceof EndpointData)) {
            stop("failed");
            return;
        }

        mParticipantName = name;
        connecting();
        connectToEndpoint((EndpointData) object);
    }

    private String getOwnerAddress() {
        // On the owner's hotspot the gateway is the owner device, so this is the server address a
        // joiner connects to.
        int ip = mWifiManager.getDhcpInfo().gateway;
        return getAddressFromIntRepresentation(ip);
    }

    public void connectToEndpoint(EndpointData endpointData) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                mBroadcastService.getSystemService(Context.CONNECTIVITY_SERVICE);

        // There are three outcomes: if already on the owner's network, connect at once; if the
        // join request is accepted, wait for the broadcast under a timeout; otherwise stop.
        if (HotspotHelper.isConnectedToNetwork(connectivityManager, mWifiManager, endpointData.getEndpointId())) {
            createClientConnection();
        } else if (HotspotHelper.connectToNetwork(mWifiManager,
                endpointData.getEndpointId(), endpointData.getPassword())) {
            createNetworkStateChangeReceiver(endpointData.getEndpointId());
            createConnectionFailureScheduler();
        } else {
            stop("wifiConnectedOtherNetwork");
        }
    }

    private void createClientConnection() {
        initParticipantData(false);
        createClientConnection(getOwnerAddress());
    }

    /**
     * Waits for a network-state broadcast reporting a connection to networkId, then cancels the
     * timeout, unregisters itself and opens the client connection one second later.
     */
    private void createNetworkStateChangeReceiver(final String networkId) {
        mWifiStateChangeReceiver = new BroadcastReceiver() {
            private boolean mConnectingToOwner;

            @Override
            public void onReceive(Context context, Intent intent) {
                // Once the target network is reached, later broadcasts are ignored, so the client
                // connection is created only once.
                if (mConnectingToOwner) return;
                if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (networkInfo.isConnected()) {
                        WifiInfo info = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                        // When the Wi-Fi info extra is absent, the current connection info is used
                        // instead.
                        if (info == null) info = mWifiManager.getConnectionInfo();
                        if (!HotspotHelper.equalsIgnoreQuotes(networkId, info.getSSID())) {
                            return;
                        }
                        mConnectionFailureScheduler.cancel(true);
                        unregisterSafely();
                        mConnectingToOwner = true;
                        // The Handler is bound to the thread running onReceive, so
                        // createClientConnection runs there one second after the match.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                createClientConnection();
                            }
                        }, 1000);
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mBroadcastService
                .registerReceiver(mWifiStateChangeReceiver, intentFilter);
    }

    private void unregisterSafely() {
        // The null check makes repeated calls, from the receiver and from stop, do nothing after
        // the first.
        if (mWifiStateChangeReceiver != null) {
            mBroadcastService.unregisterReceiver(mWifiStateChangeReceiver);
            mWifiStateChangeReceiver = null;
        }
    }

    /**
     * If no matching connection is seen within 15000 ms, stop("stopped") runs on the executor's
     * single thread.
     */
    private void createConnectionFailureScheduler() {
        mConnectionFailureScheduler = mScheduledExecutorService
                .schedule(new Runnable() {
                    @Override
                    public void run() {
                        stop("stopped");
                    }
                }, 15000, TimeUnit.MILLISECONDS);
    }


// STOPPING A SESSION


    @Override
    public void stop(String reason) {
        super.stop(reason);

        // A hotspot this manager did not start is left running, unless setTurnOffHotspot said
        // otherwise.
        if (mTurnOffHotspot) {
            HotspotHelper.disableHotspot(mWifiManager);
        }
        unregisterSafely();
    }


// GETTERS AND SETTERS


    public boolean isHotspotEnabled() {
        return mHotspotEnabled;
    }

    public void setTurnOffHotspot(boolean turnOffHotspot) {
        mTurnOffHotspot = turnOffHotspot;
    }

    /**
     * Temporary actions and page changes are not forwarded in this manager; these overrides do
     * nothing.
     */
    @Override
    public void addTemporaryAction(DrawingAction drawingAction) {

    }

    @Override
    public void changePageOrders(List<Integer> indices) {

    }

    @Override
    public void deletePage(int index) {

    }

    @Override
    public void updatePageType(PageEntity page) {

    }

    @Override
    public void changeActivePage(int pageIndex) {

    }
}
