/*
 * A background thread that sends byte payloads to a list of Nearby Connections endpoints.
 * sendMessage passes both lists to a Handler on this thread, which sends them in batches of 30
 * with a 300 ms pause after each batch, so the caller never waits on sending. The thread must be
 * started and its looper prepared before sendMessage is called, because mHandler is created only
 * in onLooperPrepared.
 */
package com.zalrorex.liveboard.network.wifi.nearby;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.Payload;

import java.util.List;

public class NearbyMessageSender extends HandlerThread {

    /**
     * This is null until onLooperPrepared runs.
     */
    private Handler mHandler;

    private GoogleApiClient mGoogleApiClient;


    public NearbyMessageSender(GoogleApiClient googleApiClient) {
        super("NearbyMessageSender");

        mGoogleApiClient = googleApiClient;
    }


    public void sendMessage(List<String> participantIdList, List<byte[]> dataBytesList) {
        mHandler
                .obtainMessage(0, new MessageData(participantIdList, dataBytesList))
                .sendToTarget();
    }


    @SuppressLint("HandlerLeak")
    @Override
    protected void onLooperPrepared() {
        // Because it is created on this thread, the Handler uses this thread's looper.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        if (!(msg.obj instanceof MessageData)) return;

                        MessageData data = (MessageData) msg.obj;
                        int maxMessagesPerSend = 30;
                        int length = data.mDataBytesList.size();
                        // For example, 65 payloads give the sublists 0 to 30, 30 to 60 and 60 to
                        // 65, with a pause after each batch, about 900 ms of sleeping in total.
                        for (int i = 0; i < length; i += maxMessagesPerSend) {
                            sendMessages(data.mParticipantIdList,
                                    data.mDataBytesList.subList(i, i + maxMessagesPerSend < length ? i + maxMessagesPerSend : length));
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }
        };
    }

    private void sendMessages(List<String> participantIdList, List<byte[]> dataBytesList) {
        // Each payload is sent separately to every listed endpoint.
        for (byte[] bytes : dataBytesList) {
            Payload messagePayload = Payload.fromBytes(bytes);
            Nearby.Connections.sendPayload(mGoogleApiClient, participantIdList, messagePayload);
        }
    }


    private static class MessageData {
        private List<String> mParticipantIdList;
        private List<byte[]> mDataBytesList;

        MessageData(List<String> participantIdList, List<byte[]> dataBytesList) {
            mParticipantIdList = participantIdList;
            mDataBytesList = dataBytesList;
        }
    }

}
