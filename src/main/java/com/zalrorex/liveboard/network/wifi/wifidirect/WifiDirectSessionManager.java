/*
 * Runs a Wi-Fi Direct drawing session, either as the host or as a joining participant, and hands
 * off to socket messaging once the peer-to-peer group is up. Both roles go through init, which
 * flags the session as connecting, obtains the P2P manager and channel, and registers a broadcast
 * receiver. The host then renames the device and creates a group, while a client connects to a
 * chosen endpoint. Both roles meet in the receiver's connection-changed callback, which builds
 * this device's participant record once, unregisters itself, and starts either the server or a
 * client connection to the group owner's address. stop removes the group and unregisters the
 * receiver.
 */
package com.zalrorex.liveboard.network.wifi.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.zalrorex.liveboard.network.BroadcastService;
import com.zalrorex.liveboard.network.SessionManager;
import com.zalrorex.liveboard.network.data.ParticipantData;
import com.zalrorex.liveboard.network.wifi.EndpointData;
import com.zalrorex.liveboard.network.wifi.SocketSessionManager;
import com.zalrorex.liveboard.persistence.entity.PageEntity;
import com.zalrorex.liveboard.util.LogUtils;
import com.zalrorex.liveboard.util.Preferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class WifiDirectSessionManager extends SocketSessionManager {

    private WifiP2pManager mWifiP2pManager;
    private WifiP2pManager.Channel mChannel;
    private BroadcastReceiver mReceiver;

    public WifiDirectSessionManager(BroadcastService broadcastService, long drawingId, SessionManager.ParticipantStatus participantStatus) {
        super(broadcastService, drawingId, participantStatus);
    }

    // --------------------------------------------------------------- HOST ----------------------------------------------------------------

    @Override
    public void createSession(String mParticipantName) {
        // The superclass setup runs first, and the P2P manager and channel exist only after init,
        // so renaming and group creation must follow it in this order.
        super.createSession(mParticipantName);
        init();
        changeWifiDirectName();
        createGroup();
    }

    private void init() {
        connecting();
        initP2PManager();
        registerWifiDirectConnectionReceiver();
    }

    private void initP2PManager() {
        mWifiP2pManager = (WifiP2pManager) mBroadcastService.getSystemService(Context.WIFI_P2P_SERVICE);
        // Callbacks on this channel are delivered on the service's main looper; the null listener
        // means loss of the channel is not reported here.
        mChannel = mWifiP2pManager.initialize(mBroadcastService, mBroadcastService.getMainLooper(), null);
    }

    private void createGroup() {
        mWifiP2pManager.createGroup(mChannel, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(int reason) {
                handleFailure(reason);
            }

        });
    }

    private void changeWifiDirectName() {
        try {
            // setDeviceName is looked up by reflection, with the channel's runtime class as the
            // parameter type; if it can't be found or the call throws, the device keeps its
            // current name and group creation still goes ahead.
            Method setDeviceNameMethod = mWifiP2pManager.getClass().getMethod("setDeviceName", mChannel.getClass(), String.class, WifiP2pManager.ActionListener.class);
            // An empty participant name skips the rename.
            if (!mParticipantName.isEmpty()) {
                setDeviceNameMethod.invoke(mWifiP2pManager, mChannel, mParticipantName, null);
            }
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            // ignore
        }
    }

    /**
     * Maps a failed createGroup or connect to a stop reason: ERROR stops with "failed" and
     * P2P_UNSUPPORTED with "wifiDirectDisabled"; any other reason code only clears the connecting
     * flag and leaves the session running.
     */
    private void handleFailure(int reason) {
        mConnecting = false;

        if (reason == WifiP2pManager.ERROR) {
            stop("failed");
        } else if (reason == WifiP2pManager.P2P_UNSUPPORTED) {
            stop("wifiDirectDisabled");
        }
    }

    private void registerWifiDirectConnectionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

        mReceiver = new WifiDirectReceiver((new WifiDirectReceiver.WifiDirectListener() {

            @Override
            public void onWifiDirectDisabled() {
                stop("wifiDirectDisabled");
            }

            @Override
            public void onConnectionChanged(NetworkInfo networkInfo, WifiP2pInfo wifiP2pInfo) {

                // Broadcasts that arrive before the group has formed carry no usable owner
                // address, so they are ignored.
                if (!wifiP2pInfo.groupFormed)
                    return;

                // The null check on mParticipantData makes this setup run once per session, even
                // if more connection broadcasts arrive before the receiver is unregistered.
                if (networkInfo.isConnected() && mParticipantData == null) {

                    final boolean isOwner = wifiP2pInfo.isGroupOwner;
                    mParticipantData = new ParticipantData();
                    mParticipantData.setOwner(isOwner);
                    mParticipantData.setName(mParticipantName);
                    mParticipantData.setDrawingId(mDrawingId);
                    mParticipantData.setId(Preferences.USER_ID.get(mBroadcastService, null));
                    mParticipantDataList.add(mParticipantData);

                    // Unregistering here keeps later broadcasts from re-entering setup;
                    // unregisterSafely nulls the field, so stop can call it again without
                    // unregistering twice.
                    unregisterSafely();

                    // In both roles this is the group owner's address: the owner records it as its
                    // own, and a client dials it as the server.
                    final String hostAddress = wifiP2pInfo.groupOwnerAddress.getHostAddress();

                    mParticipantData.setLocalIpAddress(hostAddress);
                    saveParticipantId(mParticipantData.getId());
                    mParticipantManager.updateParticipant(mParticipantData);

                    if (isOwner) {
                        connected();
                        // Only the owner marks itself connected in this method; the client branch
                        // makes no connected() call here.
                        updateParticipantsAfterDelay(1000);
                        createServerConnection();
                    } else {
                        createClientConnection(hostAddress);
                    }


                }

            }

        }));

        mBroadcastService.registerReceiver(mReceiver, intentFilter);
    }

    private void unregisterSafely() {
        // The guard makes repeated calls no-ops; Android throws if a receiver that is no longer
        // registered is unregistered.
        if (mReceiver != null) {
            mBroadcastService.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    // --------------------------------------------------------------- CLIENT --------------------------------------------------------------

    @Override
    public void addParticipant(String mParticipantName, Object endpoint) {
        // endpoint validity check
        if (!(endpoint instanceof EndpointData)) {
            // A non-EndpointData endpoint stops the session before init has run, so
            // mWifiP2pManager may still be null when stop executes.
            stop("failed");
            return;
        }
        // prepare common stuff
        this.mParticipantName = mParticipantName;
        init();
        connectToEndpoint((EndpointData) endpoint);
    }

    public void connectToEndpoint(EndpointData endpointData) {
        final WifiP2pConfig wifiP2pConfig = new WifiP2pConfig();
        // The endpoint id is used directly as the peer's device address, with push-button WPS
        // setup.
        wifiP2pConfig.deviceAddress = endpointData.getEndpointId();
        wifiP2pConfig.wps.setup = WpsInfo.PBC;
        mWifiP2pManager.connect(mChannel, wifiP2pConfig, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(int reason) {
                handleFailure(reason);
            }
        });
    }

    // ---------------------------------------------------------------------- COMMON -------------------------------------------------------------

    @Override
    public void stop(String reason) {
        super.stop(reason);
        LogUtils.log(isOwner() ? "Session stopped" : "Session left", WifiDirectSessionManager.class);

        // The manager is null if init never ran, as on the invalid-endpoint path in
        // addParticipant, and removeGroup is then skipped.
        if (mWifiP2pManager != null) {
            mWifiP2pManager.removeGroup(mChannel, null);
        }
        unregisterSafely();
    }

    /**
     * The page operations have empty bodies, so they have no effect in this session type.
     */
    @Override
    public void changeActivePage(int pageNumber) {

    }

    @Override
    public void updatePageType(PageEntity pageEntity) {

    }

    @Override
    public void deletePage(int pageNumber) {

    }

    @Override
    public void changePageOrders(List<Integer> newOrderList) {

    }
}
