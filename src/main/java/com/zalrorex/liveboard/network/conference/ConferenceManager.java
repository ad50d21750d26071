/*
 * Fetches a conference access token through ConferenceProvider, then places a voice call with it
 * and keeps the connected Call so mute and hang-up can act on it. makeCall must run first: until
 * the listener's onConnected fires, mCall stays null, so setMute and disconnect do nothing and
 * isMute reports false. Server errors and network failures are shown to the user as short toasts.
 */
package com.zalrorex.liveboard.network.conference;

import android.content.Context;
import android.media.AudioManager;
import android.widget.Toast;

import com.zalrorex.liveboard.network.AsyncCallback;
import com.zalrorex.liveboard.network.data.ApiErrorV2;
import com.zalrorex.liveboard.util.Preferences;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.Voice;

import java.util.HashMap;
import java.util.Map;

public class ConferenceManager {

    private ConferenceProvider mProvider;
    private Context mContext;
    /**
     * Set only from onConnected, so it stays null until a call has connected.
     */
    private Call mCall;

    public ConferenceManager(Context context) {
        mContext = context;
        mProvider = new ConferenceProvider(mContext);
    }

    public void makeCall(String sessionId) {
        mProvider.getConferenceToken(new AsyncCallback<Object>() {
            @Override
            public void success(Object data) {

                // The provider reports server-side errors through success with an ApiErrorV2
                // rather than through failure, so they are checked first.
                if(data instanceof ApiErrorV2) {
                    ApiErrorV2 err = (ApiErrorV2) data;
                    Toast.makeText(mContext, err.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }

                // A null payload from an empty response body, or any other type, ends here without
                // a message.
                if(!(data instanceof String)) {
                    return;
                }

                String accessToken = (String) data;

                AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                // Audio goes to the loudspeaker unless a wired headset is plugged in.
                if(!audioManager.isWiredHeadsetOn()) {
                    audioManager.setSpeakerphoneOn(true);
                }

                String apiToken = (String) Preferences.AUTH_TOKEN.get(mContext, null);
                // The stored value carries a "Bearer " prefix, and element 1 of the split is the
                // bare token: "Bearer abc" gives "abc".
                apiToken = apiToken.split("Bearer ")[1];

                // Call parameters are the session id, the bare API token and a recording flag
                // passed as the string "true".
                Map<String, String> params = new HashMap<>();
                params.put("sessionId", sessionId);
                params.put("authToken", apiToken);
                params.put("record", "true");

                Voice.call(mContext, accessToken, params, new CallListenerAdapter() {
                    @Override
                    public void onConnected(Call call) {
                        ConferenceManager.this.mCall = call;
                    }
                });
            }

            @Override
            public void failure(Throwable t) {
                // If the throwable has no message, toString is used so the toast still names the
                // exception type.
                String message = t.getMessage() != null ? t.getMessage() : t.toString();
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * An empty Call.Listener, so makeCall overrides only onConnected. Connect failures and
     * disconnects are ignored.
     */
    private class CallListenerAdapter implements Call.Listener {
        @Override
        public void onConnected(Call call) {
        }
        @Override
        public void onConnectFailure(Call call, CallException e) {
        }

        @Override
        public void onDisconnected(Call call, CallException e) {
        }
    };

    public boolean isMute() {
        if(mCall != null) {
            return mCall.isMuted();
        }
        return false;
    }

    public void setMute(boolean mute) {
        if(mCall != null) {
            mCall.mute(mute);
        }
    }

    public void disconnect() {
        if(mCall != null) {
            mCall.disconnect();
        }
    }
}
