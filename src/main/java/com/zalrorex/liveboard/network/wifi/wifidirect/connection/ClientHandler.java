/*
 * Serves one accepted client socket on its own thread. It sends the server's initial data, reads
 * the client's name as its first message, reports success, and then reads frames until the socket
 * fails or the handler is disconnected. A ClientTracker watchdog counts two-second ticks, and
 * every received frame, keep-alive frames included, resets the count, so a client that stays
 * silent is dropped on the third tick. Both a read failure and the watchdog report the
 * disconnection through the callback, which disconnect nulls, so reports are skipped once
 * disconnect has run.
 */
package com.zalrorex.liveboard.network.wifi.wifidirect.connection;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ClientHandler implements Runnable {

    /**
     * Static, so the watchdogs of all handlers share one scheduler thread.
     */
    private static final ScheduledExecutorService mExecutorService = Executors.newSingleThreadScheduledExecutor();

    private volatile boolean mRunning = true;
    private Socket mSocket;
    private byte[] mInitialDataBytes;
    private MessageListener mMessageListener;
    private ClientConnectionCallback mClientConnectionCallback;
    private ClientTracker mClientTracker;

    private String mIpAddress;
    private String mName;

    public ClientHandler(Socket socket, byte[] initialDataBytes, MessageListener messageListener, ClientConnectionCallback clientConnectionCallback) {
        mSocket = socket;
        mInitialDataBytes = initialDataBytes;
        mMessageListener = messageListener;
        mClientConnectionCallback = clientConnectionCallback;
    }

    public interface ClientConnectionCallback {

        void onConnectionSuccess(ClientHandler clientHandler);

        void onClientDisconnected(String ipAddress);
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public String getName() {
        return mName;
    }

    @Override
    public void run() {
        try {
            MessageUtils.write(mSocket, mInitialDataBytes);
            mName = readInitialMessage();
            // mIpAddress is set before onConnectionSuccess, so any handler in the server's list
            // has a non-null address.
            mIpAddress = mSocket.getInetAddress().getHostAddress();
            mClientConnectionCallback.onConnectionSuccess(ClientHandler.this);
            mClientTracker = new ClientTracker(mIpAddress);
            mClientTracker.startTracking();
        } catch (IOException e) {
            e.printStackTrace();
            // After disconnect mRunning is false, so the readMessages call below returns at once
            // without reading.
            disconnect();
        }
        readMessages();
    }

    private String readInitialMessage() throws IOException {
        return new String(MessageUtils.read(mSocket));
    }

    private void readMessages() {
        byte[] messageBytes;
        while (mRunning) {
            try {
                messageBytes = MessageUtils.read(mSocket);
                // Any frame counts as a sign of life, so the reset happens before keep-alive
                // frames are filtered out.
                mClientTracker.resetSchedulerCount();
                if (KeepAliveUtils.isKeepAliveData(messageBytes))
                    continue;
                mMessageListener.onMessageReceived(messageBytes, mSocket.getInetAddress().getHostAddress());
            } catch (IOException e) {
                e.printStackTrace();
                if (mClientConnectionCallback != null) {
                    mClientConnectionCallback.onClientDisconnected(mIpAddress);
                }
                disconnect();
            }
        }
    }

    public synchronized void write(byte[] messageBytes) throws IOException {
        MessageUtils.write(mSocket, messageBytes);
    }

    public void disconnect() {
        // Clearing mRunning ends the read loop after its current read; closing the socket makes a
        // blocked read throw, and the nulled callback keeps that read from reporting the client a
        // second time.
        mRunning = false;
        mClientConnectionCallback = null;
        if (mClientTracker != null) {
            mClientTracker.stopTracking();
        }
        if (mSocket != null && !mSocket.isClosed()) {
            try {
                mSocket.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private class ClientTracker {

        private ScheduledFuture mScheduledFuture;
        private AtomicInteger mSchedulerCount = new AtomicInteger();
        private String mIpAddress;

        public ClientTracker(String ipAddress) {
            mIpAddress = ipAddress;
        }

        public void startTracking() {
            mScheduledFuture = mExecutorService.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Worked example: ticks at 2 s, 4 s and 6 s raise the count to 1, 2 and 3; if
                    // no frame arrives in between, the third tick exceeds 2 and the client is
                    // reported gone and disconnected.
                    if (mSchedulerCount.incrementAndGet() > 2) {
                        // disconnected
                        if (mClientConnectionCallback != null) {
                            mClientConnectionCallback.onClientDisconnected(mIpAddress);
                            disconnect();
                        }
                    }
                }
            }, 2000, 2000, TimeUnit.MILLISECONDS);
        }

        private void resetSchedulerCount() {
            mSchedulerCount.set(0);
        }

        private void stopTracking() {
            if (mScheduledFuture != null) {
                mScheduledFuture.cancel(true);
            }
        }
    }
}
