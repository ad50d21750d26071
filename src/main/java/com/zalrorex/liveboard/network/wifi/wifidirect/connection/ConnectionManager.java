/*
 * Holds the process-wide server connection and client connection, both on port 8080, and starts
 * each on its own new thread. Each write method wraps the send in a Runnable. On API levels above
 * M that Runnable runs on one shared scheduler thread after a 1 ms delay, so writes happen in
 * submission order and off the caller's thread; on M and below it runs directly on the caller's
 * thread. A write is silently dropped if the matching connection hasn't been created or has been
 * stopped.
 */
package com.zalrorex.liveboard.network.wifi.wifidirect.connection;

import android.os.Build;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ConnectionManager {

    /**
     * Eagerly created singleton, so all callers share the same connections and the same write
     * thread.
     */
    private static ConnectionManager instance = new ConnectionManager();
    private ServerConnection mServerConnection;
    private ClientConnection mClientConnection;
    private final ScheduledExecutorService mScheduledThreadPool = Executors.newSingleThreadScheduledExecutor();

    public static ConnectionManager getInstance() {
        return instance;
    }

    public void createServerConnection(MessageListener messageListener, byte[] initialConnectionBytes, ServerConnection.ConnectionCallback connectionCallback) {
        // This replaces the stored reference; an earlier server is shut down only through stop.
        mServerConnection = new ServerConnection(8080, initialConnectionBytes, messageListener, connectionCallback);
        new Thread(mServerConnection).start();
    }

    public void writeToClients(final byte[] messageBytes) {
        if (mServerConnection != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // A null exclude address matches no client, so this sends to every connected
                    // client.
                    mServerConnection.writeToClientsWithExclude(messageBytes, null);
                }
            };

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                mScheduledThreadPool.schedule(runnable, 1, TimeUnit.MILLISECONDS);
            } else {
                runnable.run();
            }
        }
    }

    public void writeToClientsWithExclude(final byte[] messageBytes, final String excludeIpAddress) {
        if (mServerConnection != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mServerConnection.writeToClientsWithExclude(messageBytes, excludeIpAddress);
                }
            };
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                mScheduledThreadPool.schedule(runnable, 1, TimeUnit.MILLISECONDS);
            } else {
                runnable.run();
            }
        }
    }

    public void writeToClient(final byte[] messageBytes, final String ipAddress) {
        if (mServerConnection != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mServerConnection.writeToClient(messageBytes, ipAddress);
                }
            };

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                mScheduledThreadPool.schedule(runnable, 1, TimeUnit.MILLISECONDS);
            } else {
                runnable.run();
            }
        }
    }

    public void writeToServer(final byte[] messageBytes) {
        if (mClientConnection != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mClientConnection.write(messageBytes);
                }
            };

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                mScheduledThreadPool.schedule(runnable, 1, TimeUnit.MILLISECONDS);
            } else {
                runnable.run();
            }
        }
    }

    public void stop() {
        // Each stop helper nulls its field, so later writes become no-ops and calling stop again
        // does nothing.
        if (mServerConnection != null) {
            stopServer();
        }
        if (mClientConnection != null) {
            stopClient();
        }
    }

    private void stopServer() {
        mServerConnection.disconnect();
        mServerConnection = null;
    }

    public void createClientConnection(String serverName, String initialMessage, MessageListener messageListener, ClientConnection.ConnectionCallback connectionCallback) {
        // The client dials the same fixed port that the server listens on.
        mClientConnection = new ClientConnection(serverName, 8080, initialMessage, messageListener, connectionCallback);
        new Thread(mClientConnection).start();
    }

    private void stopClient() {
        mClientConnection.disconnect();
        mClientConnection = null;
    }
}
