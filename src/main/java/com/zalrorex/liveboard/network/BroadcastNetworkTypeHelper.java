/*
 * A process-wide holder for the broadcast network type, backed by Preferences. Its first creation
 * reads the saved type, falling back to INTERNET, and setNetworkType writes the new value back so
 * it persists across runs.
 */
package com.zalrorex.liveboard.network;

import android.content.Context;

import com.zalrorex.liveboard.util.Preferences;

public class BroadcastNetworkTypeHelper {

    public enum NetworkType {
        INTERNET;

        /**
         * Matches the exact enum constant name and returns null for any string that isn't one, so
         * an unknown saved value leaves the type null.
         */
        private static NetworkType getValue(String name) {
            for (NetworkType type : NetworkType.values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }

            return null;
        }
    }

    private static BroadcastNetworkTypeHelper instance;

    private Context mContext;

    private NetworkType mNetworkType;

    /**
     * Lazily creates the single instance without synchronization; the context passed on the first
     * call is the one kept for all later writes.
     */
    public static BroadcastNetworkTypeHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BroadcastNetworkTypeHelper(context);
        }

        return instance;
    }

    private BroadcastNetworkTypeHelper(Context context){
        this.mContext = context;
        // When nothing is stored yet, the preference read returns INTERNET's name, which maps back
        // to INTERNET.
        mNetworkType = NetworkType.getValue(Preferences.BROADCAST_NETWORK_TYPE.get(context, NetworkType.INTERNET.name()));
    }

    public NetworkType getNetworkType() {
        return mNetworkType;
    }

    public void setNetworkType(NetworkType networkType) {
        // The preference is written only when the value actually changes, so repeating the same
        // type does no storage work.
        if (mNetworkType != networkType) {
            mNetworkType = networkType;
            Preferences.BROADCAST_NETWORK_TYPE.set(mContext, networkType.name());
        }
    }
}
