/*
 * Wraps the Wi-Fi calls used to host or join a session: switching the device's access point on and
 * off, checking whether it is on, joining a named WPA or open network, and testing whether the
 * current connection is that network. Access-point control goes through reflection on hidden
 * WifiManager methods, and reflective failures are swallowed, so they show up only as false or
 * null results. Network names are compared with quotes stripped, because SSIDs are reported and
 * set wrapped in double quotes.
 */
package com.zalrorex.liveboard.network.wifi.hotspot;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.lang.reflect.Method;

public class HotspotHelper {

    /**
     * Station Wi-Fi is switched off first and then the access point is started; the result only
     * says whether the reflective call went through.
     */
    static boolean enableHotspot(WifiManager wifiManager) {
        wifiManager.setWifiEnabled(false);
        return setHotspotEnabled(wifiManager, true);
    }

    /**
     * Any failure of the hidden getWifiApConfiguration yields null, and that null is passed on to
     * setWifiApEnabled.
     */
    private static WifiConfiguration getDefaultWifiConfigurations(WifiManager wifiManager) {
        WifiConfiguration wifiConfiguration = null;
        try {
            Method m = wifiManager.getClass().getMethod("getWifiApConfiguration");
            wifiConfiguration = (WifiConfiguration) m.invoke(wifiManager);
        } catch (Exception e) {
        }
        return wifiConfiguration;
    }

    /**
     * getDeclaredMethod with setAccessible reaches a non-public declaration; any reflection
     * failure reports false.
     */
    public static boolean isHotspotEnabled(WifiManager wifiManager) {
        boolean enabled = false;
        try {
            Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            enabled = (Boolean) method.invoke(wifiManager);
        } catch (Exception e) {
        }
        return enabled;
    }

    /**
     * True means only that the reflective call completed without throwing; the value
     * setWifiApEnabled returns is not read.
     */
    private static boolean setHotspotEnabled(WifiManager wifiManager, boolean setEnabled) {
        try {
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled",
                    WifiConfiguration.class, boolean.class);
            method.invoke(wifiManager, getDefaultWifiConfigurations(wifiManager), setEnabled);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * All three must hold: some Wi-Fi network is connected, the supplicant state is COMPLETED, and
     * the reported SSID matches networkId with quotes ignored.
     */
    static boolean isConnectedToNetwork(ConnectivityManager connectivityManager,
                                        WifiManager wifiManager, String networkId) {
        WifiInfo info = wifiManager.getConnectionInfo();
        return isWifiNetworkConnected(connectivityManager) &&
                info.getSupplicantState() == SupplicantState.COMPLETED &&
                equalsIgnoreQuotes(info.getSSID(), networkId);
    }

    /**
     * Every double quote is stripped from both strings before comparing, so a quoted Board matches
     * Board; neither argument may be null.
     */
    static boolean equalsIgnoreQuotes(String s1, String s2) {
        return s1
                .replace("\"", "")
                .equals(s2.replace("\"", ""));
    }

    private static boolean isWifiNetworkConnected(ConnectivityManager connectivityManager) {
        // From API 23 every known network is scanned for a connected one of Wi-Fi type; older
        // releases look up the Wi-Fi network by type directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network[] networks = connectivityManager.getAllNetworks();
            for (Network network : networks) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
                    return true;
                }
            }
            return false;
        } else {
            NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return info.isConnected();
        }
    }

    static boolean connectToNetwork(WifiManager wifiManager, String networkId, String networkKey) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = "\"" + networkId + "\"";

        // Allowing both TKIP and CCMP and both WPA and RSN lets the entry match either WPA or WPA2
        // access points.
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

        // A null key configures an open network; otherwise WPA-PSK is used with the quoted
        // passphrase.
        if (networkKey != null) {
            wifiConfig.preSharedKey = "\"" + networkKey + "\"";
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        int networkIdentifier = wifiManager.addNetwork(wifiConfig);
        if (networkIdentifier == -1) {
            return false;
        }

        // Disconnecting, enabling the new entry with disableOthers true, then reconnecting moves
        // the device onto it; returning true means only that these requests were made, not that
        // the link is up.
        wifiManager.disconnect();
        wifiManager.enableNetwork(networkIdentifier, true);
        wifiManager.reconnect();
        return true;
    }

    public static void disableHotspot(WifiManager wifiManager) {
        setHotspotEnabled(wifiManager, false);
    }

}
