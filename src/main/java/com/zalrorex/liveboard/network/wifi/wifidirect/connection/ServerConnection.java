/*
 * Accepts client sockets on a fixed port and runs a ClientHandler thread for each one. Handlers
 * that complete the handshake are kept in a synchronized list. A handler joins the list only in
 * onConnectionSuccess, after its address is known, and leaves it on disconnect or on a failed
 * write; the outer callback is told of each join and loss. Broadcast and targeted writes walk this
 * list by index. disconnect stops accepting, closes every handler and empties the list.
 */
package com.zalrorex.liveboard.network.wifi.wifidirect.connection;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServerConnection implements Runnable {

    private volatile ServerSocket mServerSocket;
    private volatile boolean mRunning = true;
    /**
     * The synchronized wrapper makes each single add, remove and get atomic across handler threads
     * and writers.
     */
    private List<ClientHandler> mClientHandlerList = Collections.synchronizedList(new ArrayList<ClientHandler>());
    private int mPort;
    private byte[] mInitialDataBytes;
    private MessageListener mMessageListener;
    private ConnectionCallback mConnectionCallback;

    public interface ConnectionCallback {

        void onClientConnected(String ipAddress, String name);

        void onConnectionFailure();

        void onClientDisconnected(String ipAddress);
    }

    public ServerConnection(int port, byte[] initialDataBytes, MessageListener messageListener, ConnectionCallback connectionCallback) {
        mPort = port;
        mInitialDataBytes = initialDataBytes;
        mMessageListener = messageListener;
        mConnectionCallback = connectionCallback;
    }

    @Override
    public void run() {
        try {
            mServerSocket = new ServerSocket(mPort);
            // If disconnect ran before the socket was assigned, it found nothing to close; the
            // socket is closed here instead, and the loop below never starts.
            if (!mRunning) {
                mServerSocket.close();
            }
            while (mRunning) {
                // accept blocks until a client connects; when disconnect closes the socket, accept
                // throws, and the nulled callback keeps that from being reported as a failure.
                ClientHandler clientHandler = new ClientHandler(mServerSocket.accept(), mInitialDataBytes, mMessageListener, new ClientHandler.ClientConnectionCallback() {
                    // Each client gets its own callback object, which remembers its handler so
                    // that a disconnect removes exactly that entry instead of matching by address.
                    private ClientHandler mConnectedHandler;

                    @Override
                    public synchronized void onConnectionSuccess(ClientHandler clientHandler) {
                        mConnectedHandler = clientHandler;
                        mClientHandlerList.add(clientHandler);
                        mConnectionCallback.onClientConnected(clientHandler.getIpAddress(), clientHandler.getName());
                    }

                    @Override
                    public synchronized void onClientDisconnected(String ipAddress) {
                        mClientHandlerList.remove(mConnectedHandler);
                        mConnectionCallback.onClientDisconnected(ipAddress);
                    }
                });
                new Thread(clientHandler).start();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (mConnectionCallback != null) {
                mConnectionCallback.onConnectionFailure();
            }
        }
    }

    private void removeDisconnectedClient(String ipAddress) {
        for (int i = 0; i < mClientHandlerList.size(); i++) {
            ClientHandler clientHandler = mClientHandlerList.get(i);
            if (ipAddress.equals(clientHandler.getIpAddress())) {
               mClientHandlerList.remove(clientHandler);
            }
        }
    }

    public void writeToClientsWithExclude(byte[] messageBytes, String excludeIpAddress) {
        for (int i = 0; i < mClientHandlerList.size(); i++) {
            ClientHandler clientHandler = mClientHandlerList.get(i);
            if (!clientHandler.getIpAddress().equals(excludeIpAddress)) {
                try {
                    clientHandler.write(messageBytes);
                } catch (IOException e) {
                    e.printStackTrace();
                    // For example, with three clients and a failure at index 1, the client
                    // formerly at index 2 is checked next at index 1.
                    mClientHandlerList.remove(i);
                    // the next client moved into this index
                    i--;
                    // The outer callback hears of the failure before the handler is closed;
                    // closing nulls the handler's own callback, so its read thread does not report
                    // the client again.
                    if (mConnectionCallback != null) {
                        mConnectionCallback.onClientDisconnected(clientHandler.getIpAddress());
                    }
                    clientHandler.disconnect();
                }
            }
        }
    }

    public void writeToClient(byte[] messageBytes, String ipAddress) {
        for (int i = 0; i < mClientHandlerList.size(); i++) {
            ClientHandler clientHandler = mClientHandlerList.get(i);
            // Only the first handler with a matching address gets the message; a failed write here
            // removes the handler without calling the outer callback.
            if (clientHandler.getIpAddress().equals(ipAddress)) {
                try {
                    clientHandler.write(messageBytes);
                } catch (IOException e) {
                    e.printStackTrace();
                    clientHandler.disconnect();
                    mClientHandlerList.remove(i);
                }
                break;
            }
        }
    }

    public void disconnect() {
        mRunning = false;
        mConnectionCallback = null;
        // Closing the server socket unblocks accept in run, which ends the accept loop.
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                // ignore
            }
        }
        for (ClientHandler clientHandler : mClientHandlerList) {
            clientHandler.disconnect();
        }
        // Clearing after the handlers are closed leaves later writes with no handlers to reach.
        mClientHandlerList.clear();
    }
}
