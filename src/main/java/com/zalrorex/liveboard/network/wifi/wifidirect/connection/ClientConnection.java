/*
 * Client side of the socket link. On its own thread it connects to the server, sends an initial
 * message, and passes the server's first reply to the callback; it then sends a keep-alive frame
 * every two seconds while it reads messages until stopped. All frames use the length-prefixed
 * format of MessageUtils, and write is synchronized so that keep-alive frames and application
 * writes do not interleave on the stream. disconnect stops the read loop and the keep-alive task,
 * then closes the socket.
 */
package com.zalrorex.liveboard.network.wifi.wifidirect.connection;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ClientConnection implements Runnable {

    /**
     * Static, so the keep-alive tasks of every ClientConnection share one scheduler thread.
     */
    private static final ScheduledExecutorService mExecutorService = Executors.newSingleThreadScheduledExecutor();

    private ScheduledFuture mScheduledFuture;
    private volatile boolean mRunning = true;
    private Socket mSocket;
    private String mServerName;
    private int mPort;
    private String mInitialMessage;
    private MessageListener mMessageListener;
    private ConnectionCallback mConnectionCallback;

    public ClientConnection(String serverName, int port, String initialMessage, MessageListener messageListener, ConnectionCallback connectionCallback) {
        mServerName = serverName;
        mPort = port;
        mInitialMessage = initialMessage;
        mMessageListener = messageListener;
        mConnectionCallback = connectionCallback;
    }

    public interface ConnectionCallback {

        void onConnectionSucceed(byte[] initialBytes);

        void onConnectionFailed();
    }

    @Override
    public void run() {
        try {
            mSocket = new Socket(mServerName, mPort);
            // The initial message is encoded with the platform default charset, and ClientHandler
            // decodes it the same way on the server side.
            MessageUtils.write(mSocket, mInitialMessage.getBytes());
            readInitialData();
            keepAlive();
            readData();
        } catch (IOException e) {
            e.printStackTrace();
            // disconnect nulls the callback, so when a socket closed by an explicit disconnect
            // ends the read loop here, no failure is reported.
            if (mConnectionCallback != null) {
                mConnectionCallback.onConnectionFailed();
            }
            disconnect();
        }
    }

    private void keepAlive() {
        mScheduledFuture = mExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Goes through the synchronized write, so a keep-alive frame can't split an
                // application message on the wire.
                write(KeepAliveUtils.KEEP_ALIVE_DATA);
            }
        }, 0, 2000, TimeUnit.MILLISECONDS);
    }

    private void readInitialData() throws IOException {
        byte[] initialBytes = MessageUtils.read(mSocket);
        if (mConnectionCallback != null) {
            mConnectionCallback.onConnectionSucceed(initialBytes);
        }
    }

    private void readData() throws IOException {
        byte[] messageBytes;
        while (mRunning) {
            messageBytes = MessageUtils.read(mSocket);
            // Frames are passed on as received, and the sender address is taken from the connected
            // socket.
            mMessageListener.onMessageReceived(messageBytes, mSocket.getInetAddress().getHostAddress());
        }
    }

    public synchronized void write(byte[] messageBytes) {
        try {
            MessageUtils.write(mSocket, messageBytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void disconnect() {
        mRunning = false;
        mConnectionCallback = null;
        if (mScheduledFuture != null) {
            mScheduledFuture.cancel(true);
        }
        if (mSocket != null && !mSocket.isClosed()) {
            try {
                mSocket.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
