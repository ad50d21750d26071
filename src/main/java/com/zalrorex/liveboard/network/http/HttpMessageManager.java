/*
 * Moves drawing dot messages between this device and the server, rescaling coordinates between the
 * local screen and the publisher's screen size. init must run first to set the session, sender id
 * and scale factor. sendMessage then converts outgoing coordinates and stores the message locally
 * once the server accepts it. A single-thread scheduler polls for newer messages, stores those
 * from other senders, and re-arms itself every two seconds. cancelMessageDataReceiver stops the
 * loop by bumping a generation counter, so a poll that is already running does not schedule
 * another.
 */
package com.zalrorex.liveboard.network.http;

import android.text.TextUtils;

import com.zalrorex.liveboard.db.MessageTable;
import com.zalrorex.liveboard.network.AsyncCallback;
import com.zalrorex.liveboard.network.BroadcastService;
import com.zalrorex.liveboard.network.data.MessageData;
import com.zalrorex.liveboard.util.AnalyticsUtils;
import com.zalrorex.liveboard.util.DisplayMetricUtils;
import com.zalrorex.liveboard.util.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class HttpMessageManager {
    /**
     * A single thread means polls never overlap; repetition comes from each poll scheduling the
     * next one rather than from a fixed-rate schedule.
     */
    private final ScheduledExecutorService mMessagesScheduledThreadPool =
            Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> mReceiveMessagesSchedulerHandler;
    /**
     * Guarded by this object's monitor. Each poll captures the value when it is created and
     * re-arms only if the value is unchanged, so any cancel in between ends the loop.
     */
    private int mReceiverGeneration;
    private BroadcastService mService;
    private int mDeviceWidth;
    private int mDeviceHeight;
    private int mPublisherWidth;
    private int mPublisherHeight;
    /**
     * The smaller of the device/publisher width and height ratios. For example, a 1080x1920 device
     * and a 1440x2560 publisher give min(0.75, 0.75) = 0.75.
     */
    private float mScaleFactor;
    private String mSessionCode;
    private String mSenderId;
    private static final int MESSAGE_PERIOD_SECONDS = 2;
    private HttpMessageConnector mMessageConnector;

    public HttpMessageManager(BroadcastService service, String apiUrl){
        mService = service;
        mMessageConnector = new HttpMessageConnector(apiUrl);
    }

    protected void sendMessage(MessageData messageData) {
        final int x = messageData.getX();
        final int y = messageData.getY();
        // Messages whose coordinates are both zero or below are sent unchanged.
        if (x > 0 || y > 0) {
            // Adjust the dot coordinates.
            messageData.setX(calculateSendingMessageX(x));
            messageData.setY(calculateSendingMessageY(y));
        }

        mMessageConnector.sendMessage(messageData, new AsyncCallback<MessageData>() {
            @Override
            public void success(MessageData messageData) {
                // Keep the original value of the coordinates for displaying on screen.
                messageData.setX(x);
                messageData.setY(y);
                MessageTable.insertMessage(mService, messageData);
            }

            @Override
            public void failure(Exception e) {
                // On failure the message is only logged and never stored locally.
                AnalyticsUtils.logError("Send message", e);
            }
        });
    }

    private void retrieveLatestMessages() {
        MessageData lastMessage = MessageTable.queryLastMessage(mService.getApplicationContext(), mSessionCode);
        // The order of the newest stored message is where fetching resumes; with nothing stored
        // yet, it starts from 0.
        int lastMessageOrder = lastMessage != null? lastMessage.getOrder() : 0;

        List<MessageData> messageDataList = mMessageConnector.getMessages(mSessionCode, lastMessageOrder);
        List<MessageData> messages = new ArrayList<>();

        for (MessageData messageData : messageDataList) {
            int x = messageData.getX();
            int y = messageData.getY();
            // Messages from this sender are already inserted by sendMessage's success callback, so
            // they are dropped here rather than stored twice.
            if (!TextUtils.equals(messageData.getSenderId(), mSenderId)) {
                if (x > 0 || y > 0) {
                    messageData.setX(calculateReceivingMessageX(x));
                    messageData.setY(calculateReceivingMessageY(y));
                }

                messages.add(messageData);
            }
        }

        // All messages go in as one batch; the list is empty when every fetched message came from
        // this sender.
        MessageTable.insertAllMessages(mService, messages);
    }

    protected void init(String sessionCode, int publisherWidth, int publisherHeight) {
        mSessionCode = sessionCode;
        mSenderId = Preferences.SENDER_ID.get(mService, "");
        mDeviceWidth = DisplayMetricUtils.getDisplayWidth(mService);
        mDeviceHeight = DisplayMetricUtils.getDisplayHeight(mService);
        mPublisherWidth = publisherWidth;
        mPublisherHeight = publisherHeight;
        // If a publisher dimension is 0, its ratio becomes Infinity, so min picks the other ratio.
        mScaleFactor = Math.min((float) mDeviceWidth / mPublisherWidth, (float) mDeviceHeight / mPublisherHeight);
    }

    private Runnable getLatestMessagesRequestSender() {
        final int generation = mReceiverGeneration;
        return new Runnable(){
            public void run() {
                try {
                    retrieveLatestMessages();
                    // Holding the same lock as cancelMessageDataReceiver keeps the generation
                    // check and the re-arming from interleaving with a cancel.
                    synchronized (HttpMessageManager.this) {
                        if (generation == mReceiverGeneration) {
                            createMessageDataReceiverScheduler(MESSAGE_PERIOD_SECONDS);
                        }
                    }
                } catch (Exception e) {
                    AnalyticsUtils.logError("Get messages", e);
                    mService.stop("timeout");
                }
            }
        };
    }

    protected synchronized void createMessageDataReceiverScheduler(long delay) {
        // Schedules a one-shot run after delay seconds; the handle is kept so cancel can reach the
        // pending run.
        mReceiveMessagesSchedulerHandler = mMessagesScheduledThreadPool.schedule(
                getLatestMessagesRequestSender(), delay, TimeUnit.SECONDS);
    }

    protected synchronized void cancelMessageDataReceiver() {
        mReceiverGeneration++;
        if (mReceiveMessagesSchedulerHandler != null) {
            // cancel(true) may interrupt a poll that is already running. Clearing the handle means
            // a second cancel only bumps the generation.
            mReceiveMessagesSchedulerHandler.cancel(true);
            mReceiveMessagesSchedulerHandler = null;
        }
    }

    /**
     * Dividing by the scale factor maps screen coordinates to publisher space. For example, x =
     * 300 with factor 0.75 gives 400. When the device is not narrower than the publisher, x passes
     * through unchanged, and the int cast truncates.
     */
    private int calculateSendingMessageX(float messageX) {
        // The coordinates of x and y on the screen need to be adjusted so we can send the right
        // coordinates of x and y to the server.
        return (int)((mDeviceWidth < mPublisherWidth)? messageX/mScaleFactor : messageX);
    }

    /**
     * Same rule keyed on heights, for example y = 150 / 0.75 = 200.
     */
    private int calculateSendingMessageY(float messageY) {
        return (int)((mDeviceHeight < mPublisherHeight)? messageY/mScaleFactor : messageY);
    }

    /**
     * Multiplying is the inverse of sending: 400 * 0.75 = 300. Truncation can cost a pixel on a
     * round trip, for example 301 / 0.75 = 401.33, truncated to 401, and 401 * 0.75 = 300.75,
     * truncated to 300.
     */
    private int calculateReceivingMessageX(float messageX) {
        // Adjust the coordinates of x and y from the server to the right coordinates on the screen.
        return (int)((mDeviceWidth < mPublisherWidth)? (messageX * mScaleFactor) : messageX);
    }

    /**
     * Height counterpart of the receiving X conversion, using the same scale factor.
     */
    private int calculateReceivingMessageY(float messageY) {
        return (int)((mDeviceHeight < mPublisherHeight)? (messageY * mScaleFactor) : messageY);
    }

}
