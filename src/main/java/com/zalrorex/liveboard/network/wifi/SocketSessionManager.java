/*
 * Runs a board-sharing session over socket connections, either as a client joining an owner or as
 * the owner's server. Outgoing data is split by WifiProtocol.buildMessageChunks into chunks
 * carrying a string tag, and the chunks are written one by one through the shared
 * ConnectionManager. Incoming bytes go to mWifiProtocol, which calls back with the full payload
 * and its tag, and onMessageReceived then dispatches on that tag. In the handshake, a client
 * connects and gets a pass code; a code of 0 makes it request initial data at once. The server
 * answers that request by registering the sender and sending it the session state.
 */
package com.zalrorex.liveboard.network.wifi;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.zalrorex.liveboard.domain.manager.PageManager;
import com.zalrorex.liveboard.network.BroadcastService;
import com.zalrorex.liveboard.network.SessionManager;
import com.zalrorex.liveboard.network.data.ParticipantData;
import com.zalrorex.liveboard.network.wifi.wifidirect.WifiDirectSessionManager;
import com.zalrorex.liveboard.network.wifi.wifidirect.connection.ClientConnection;
import com.zalrorex.liveboard.network.wifi.wifidirect.connection.ConnectionManager;
import com.zalrorex.liveboard.network.wifi.wifidirect.connection.MessageListener;
import com.zalrorex.liveboard.network.wifi.wifidirect.connection.ServerConnection;
import com.zalrorex.liveboard.persistence.entity.PageEntity;
import com.zalrorex.liveboard.util.LogUtils;
import com.zalrorex.liveboard.util.Preferences;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * WiFi related session manager.
 * Responsible for creating connection and actually sharing board data
 */
public abstract class SocketSessionManager extends WifiSessionManager implements MessageListener {

    /**
     * This is a shared singleton, so stop() below stops the connection for the whole process, not
     * just for this manager.
     */
    private ConnectionManager mConnectionManager;

    public SocketSessionManager(
            final BroadcastService broadcastService,
            long drawingId,
            SessionManager.ParticipantStatus participantType
    ) {
        super(broadcastService, drawingId, participantType);

        mConnectionManager = ConnectionManager.getInstance();
    }

    /**
     * Creates connection with server
     *
     * @param ipAddress The server ip address.
     */
    protected void createClientConnection(String ipAddress){
        // This object is registered as the message listener, so every chunk received on the client
        // side arrives in onMessageReceived.
        mConnectionManager.createClientConnection(ipAddress, mParticipantName, this, new ClientConnection.ConnectionCallback() {
            @Override
            public void onConnectionSucceed(byte[] passCode) {
                mConnecting = false;
                mSessionCreated = true;
                // The server sends the pass code as JSON text; "0" means no code is needed.
                mPassCode = mGson.fromJson(new String(passCode), Integer.class);
                if(mPassCode == 0){
                    // With no code required, the client asks for initial data straight away.
                    // Otherwise the UI is asked for the code through a local broadcast.
                    requestInitialData();
                }else{
                    //EnterPassCode
                    sendLocalBroadcast("enterPassCode", mPassCode);
                }

            }

            @Override
            public void onConnectionFailed() {
                // A failed client connection ends the session with the reason "timeout".
                stop("timeout");
            }
        });
    }

    /**
     * Creates server.
     */

    protected void createServerConnection(){
        // The pass code bytes are given to the server up front, to be sent to each client that
        // connects.
        mConnectionManager.createServerConnection(this, createPassCodeBytes(), new ServerConnection.ConnectionCallback() {
            @Override
            public void onConnectionFailure() {
                stop("failed");
            }

            @Override
            public void onClientConnected(String clientId, String remoteAddress) {
                // Only Wi-Fi Direct sessions send the client its own id, which the client then
                // stores as its local IP address in the "retriveClientIpAddress" case.
                if(SocketSessionManager.this instanceof WifiDirectSessionManager) {
                    retriveClientIpAddress(clientId);
                }
            }

            @Override
            public void onClientDisconnected(String remoteAddress) {

                // A disconnect reports only an address, so the participant is found by comparing
                // stored local IPs, and the first match wins.
                String remoteParticipantId = null;
                Iterator<ParticipantData> iterator = mParticipantDataList.iterator();
                while (iterator.hasNext()) {
                    ParticipantData participantData = iterator.next();
                    if(TextUtils.equals(participantData.getLocalIpAddress(), remoteAddress)){
                        remoteParticipantId = participantData.getId();
                        break;
                    }
                }

                // When no participant matches, the list is still recomputed and broadcast.
                if(remoteParticipantId != null){
                    removeParticipantByEndpointId(remoteParticipantId);
                }

                updateAllParticipantData();
                // Every remaining participant receives the updated list.
                sendParticipantData();
            }
        });
    }

    /**
     * Sends participant data to all participants
     */
    private void sendParticipantData() {
        // The whole participant list is sent as JSON under the "participant_data" tag, so
        // receivers replace their copy rather than merging changes.
        sendDataToParticipants(WifiProtocol.buildMessageChunks(
                mGson.toJson(mParticipantDataList).getBytes(), "participant_data"));
    }

    /**
     * Sends pages data to all participants
     *
     * @param pageEntities All the page entities
     */
    private void sendPages(List<PageEntity> pageEntities) {
        sendDataToParticipants(WifiProtocol
                .buildMessageChunks(mGson.toJson(pageEntities).getBytes(),
                        "pages"));
    }

    /**
     * Sends data to server/owner.
     *
     * @param data Message data
     */
    @Override
    protected void sendDataToOwner(List<byte[]> data){
        // Chunks are written in list order, so the receiving side gets them in the sequence
        // buildMessageChunks produced.
        for (byte[] chunk:data) {
            mConnectionManager.writeToServer(chunk);
        }
    }

    /**
     * Sends all participants some data.
     *
     * @param data The participants data.
     */
    @Override
    protected void sendDataToParticipants(List<byte[]> data){
        // Each chunk goes to all clients before the next chunk is written.
        for (byte[] chunk:data) {
            mConnectionManager.writeToClients(chunk);
        }
    }

    /**
     * @param data The participant data
     * @param receiverRemoteAddress The receiver participant address
     */
    private void sendDataToParticipant(List<byte[]> data, final String receiverRemoteAddress){
        // The receiver address selects a single client; the same address form is used when looking
        // up participants.
        for (byte[] chunk:data) {
            mConnectionManager.writeToClient(chunk, receiverRemoteAddress);
        }
    }

    /**
     * Sends data to all participants except one
     *
     * @param data The data to be sent
     * @param excludeAddress Excluded participant address.
     */
    @Override
    protected void sendDataToParticipantsWithExclude(List<byte[]> data, String excludeAddress) {
        // This is used to relay data to everyone except the participant it came from.
        for (byte[] chunk:data) {
            mConnectionManager.writeToClientsWithExclude(chunk, excludeAddress);
        }
    }


    @Override
    public void stop(String reason) {
        // The base session is stopped first, and then the shared connection.
        super.stop(reason);
        mConnectionManager.stop();
    }

    @Override
    protected void connected() {
        super.connected();
        // The session is marked created once the base class has handled the connection.
        mSessionCreated = true;
    }

    /**
     * Starts to download initial data.
     */
    public void requestInitialData() {
        // The requester identifies itself by name and stored user id; on the server these become
        // the participant's name and id.
        final Map<String, String> data = new HashMap<>();
        data.put("name", mParticipantName);
        data.put("id", Preferences.USER_ID.get(mBroadcastService,null));

        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        // The "requestInitialData" tag matches the server-side case in onMessageReceived.
        sendDataToOwner(WifiProtocol.buildMessageChunks(
                mGson.toJson(data, type).getBytes(),
                "requestInitialData")
        );

        LogUtils.log("Starting to download initial data", SocketSessionManager.class);
    }

    /**
     * The client id is both the payload and the target address, so the client learns the address
     * it is known by.
     */
    public void retriveClientIpAddress(String clientId){
        sendDataToParticipant(WifiProtocol.buildMessageChunks(
                        clientId.getBytes(),
                "retriveClientIpAddress"),
                clientId
        );
    }

    /**
     * Sends initial data to a single participant.
     *
     * @param remoteAddress Remote participant data
     */
    public void sendInitialDataToParticipant(String remoteAddress) {
        // Participant data, pages and the individual-mode flag go to every participant; messages,
        // actions, the open-drawing flag, display metrics and arguments go only to the new
        // participant.
        sendParticipantData();
        sendPages(PageManager.getPages(mDrawingId));
        sendUserMessages(remoteAddress);
        if (mIndividualModeEnabled)
            sendDataToParticipants(WifiProtocol.buildMessageChunks(
                    String.valueOf(true).getBytes(), "individualMode")
            );
        sendDataToParticipant(WifiProtocol.buildMessageChunks(
                mSerializationHelper.convertActionsToJson(mActions).getBytes(),
                "actions"),
                remoteAddress);
        if (isOpenDrawing()) {
            // The payload is empty because the tag alone carries the flag.
            sendDataToParticipant(WifiProtocol.buildMessageChunks(
                    new byte[0], "openDrawingEnabled"),
                    remoteAddress);
        }

        // Send owner's display metrics to the participant
        sendDataToParticipant(WifiProtocol.buildMessageChunks(
                createDisplayMetricsBytes(), "ownerDisplayMetrics"),
                remoteAddress);

        sendDataToParticipant(WifiProtocol.buildMessageChunks(
                mGson.toJson(mArguments).getBytes(), "arguments"),
                remoteAddress);
    }

    /**
     * Sends all user messages to a participant
     *
     * @param remoteAddress The remote ip address
     */
    private void sendUserMessages(final String remoteAddress) {
        sendDataToParticipant(
                WifiProtocol.buildMessageChunks(
                        mGson.toJson(mMessageDataList).getBytes(),
                        "message"),
                remoteAddress
        );
    }

    /**
     * Enables/disables drawing/taking notes for a certain user
     *
     * @param endpointId The id of the participant
     * @param enabled    Is enabled
     */
    @Override
    public void enableDrawing(String endpointId, boolean enabled) {
        // The participant id is resolved to its local IP because sends are addressed by IP. An
        // unknown id sends nothing.
        String endpointName = null;

        List<byte[]> enableDrawingProtoChunks = WifiProtocol
                .buildMessageChunks(String.valueOf(enabled).getBytes(),
                        "enableDrawing");
        for (ParticipantData participant : mParticipantDataList) {
            if (participant.getId().equals(endpointId)) {
                endpointName = participant.getLocalIpAddress();
                break;
            }
        }

        if (endpointName != null)
            sendDataToParticipant(enableDrawingProtoChunks, endpointName);
    }

    /**
     * Callback when a message was received from another participant
     *
     * @param message  Message
     * @param remoteAddress The sender's ip address
     */
    @Override
    public synchronized void onMessageReceived(final byte[] message, final String remoteAddress){
        mWifiProtocol.handleReceivedData(message, new WifiProtocol.DataCompletedCallback() {
            @Override
            public void onDataCompleted(String messageData, String protocolTag) {
                switch (protocolTag){
                    case "requestInitialData":
                        // Server side: the sender is registered under its reported id and name
                        // together with its address, and is then sent the full initial data.
                        final Type type2 = new TypeToken<Map<String, String>>() {
                        }.getType();
                        Map<String, String> data = mGson.fromJson(messageData, type2);

                        updateParticipant(
                                data.get("id"),
                                data.get("name"),
                                remoteAddress
                        );
                        sendInitialDataToParticipant(remoteAddress);
                        break;
                    case "participant_data":
                        handleReceivedParticipantData(messageData);
                        break;
                    case "ownerDisplayMetrics":
                        handleReceivedDisplayMetrics(messageData);
                        break;
                    case "actions":
                        handleReceivedActions(messageData, remoteAddress);
                        break;
                    case "updateTemporaryAction":
                        handleReceivedTemporaryActions(messageData, remoteAddress, false);
                        break;
                    case "removeTemporaryAction":
                        handleReceivedTemporaryActions(messageData, remoteAddress, true);
                        break;
                    case "message":
                        handleReceivedMessages(messageData, remoteAddress);
                        break;
                    case "pages":
                        handleReceivedPages(messageData);
                        break;
                    case "openDrawingEnabled":
                        enableOpenDrawing();
                        break;
                    case "enableDrawing":
                        enableDrawing(Boolean.parseBoolean(messageData));
                        break;
                    case "individualMode":
                        updateIndividualModeState(Boolean.parseBoolean(messageData));
                        break;
                    case "arguments":
                        final Type type3 = new TypeToken<Map<String, String>>() {
                        }.getType();
                        // Replaces the session arguments wholesale with the map received from the
                        // owner.
                        mArguments = mGson.fromJson(messageData, type3);
                        break;
                    case "retriveClientIpAddress":
                        // Client side: the payload is this client's own id as known to the server,
                        // stored as the local IP before the participant id is saved.
                        mParticipantData.setLocalIpAddress(messageData);
                        saveParticipantId(mParticipantData.getId());
                        break;
                    // Unknown tags are ignored.
                    default:
                        break;
                }
            }
        });
    }

}
