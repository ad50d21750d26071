/*
 * Runs a shared drawing session over Google Nearby Connections, either as the owner that
 * advertises or as a participant that connects to one discovered endpoint. An owner's
 * createSession builds a GoogleApiClient whose onConnected callback starts advertising, while a
 * participant uses addParticipant, which borrows the discovery client and requests a connection.
 * Both roles accept connections with one payload callback that feeds bytes to the inherited
 * protocol object and dispatches each completed message by its key. Outgoing data is split into
 * keyed chunks and handed to a NearbyMessageSender, which exists only after a connection or
 * advertising succeeds, so earlier sends are dropped. Participant records hold the Nearby endpoint
 * id that is read back through getLocalIpAddress.
 */
package com.zalrorex.liveboard.network.wifi.nearby;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.Connections;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;
import com.google.gson.reflect.TypeToken;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.actions.Action;
import com.zalrorex.liveboard.domain.data.PageDto;
import com.zalrorex.liveboard.domain.manager.PageManager;
import com.zalrorex.liveboard.network.BroadcastService;
import com.zalrorex.liveboard.network.SessionManager;
import com.zalrorex.liveboard.network.data.InitialPagesData;
import com.zalrorex.liveboard.network.data.ParticipantData;
import com.zalrorex.liveboard.network.wifi.DiscoveryManager;
import com.zalrorex.liveboard.network.wifi.EndpointData;
import com.zalrorex.liveboard.network.wifi.WifiProtocol;
import com.zalrorex.liveboard.network.wifi.WifiSessionManager;
import com.zalrorex.liveboard.persistence.entity.PageEntity;
import com.zalrorex.liveboard.util.Preferences;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the client's connection and failure listener only when createSession builds
 * the client; a participant reuses the discovery client and gets no such callbacks here.
 */
public class NearbySessionManager extends WifiSessionManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = "NearbySessionManager";

	/**
	 * Built in createSession for the owner, or taken from DiscoveryManager in connectToEndpoint
	 * for a participant; stop reads isConnected on it in both roles.
	 */
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Stays null until startMessageSender runs, and sendMessage silently drops anything sent while
	 * it is null.
	 */
	private NearbyMessageSender mNearbyMessageSender;
	/**
	 * Set only in connectToEndpoint, so it stays null on the owner side; sendDataToOwner and
	 * isFromOwner depend on it.
	 */
	private String mOwnerEndpointId;
	/**
	 * Keeps onConnectionFailed from broadcasting again for repeated failures; only
	 * connectGoogleApiClient clears it.
	 */
	private boolean mResolvingError;

	public NearbySessionManager(BroadcastService broadcastService, long drawingId, SessionManager.ParticipantStatus participantStatus) {
		super(broadcastService, drawingId, participantStatus);
	}

	/**
	 * Shared by both roles; only whole payloads are handled, and transfer progress updates are
	 * ignored.
	 */
	private PayloadCallback mPayloadCallback = new PayloadCallback() {

		@Override
		public void onPayloadReceived(String endpointId, Payload payload) {
			handleReceivedPayload(endpointId, payload);
		}

		@Override
		public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate payloadTransferUpdate) {

		}
	};

	//when joining as participant
	private ConnectionLifecycleCallback mDiscovererConnectionCallback = new ConnectionLifecycleCallback() {

		// Accepts every initiated connection without checking the peer; the accept result is only
		// logged.
		@Override
		public void onConnectionInitiated(String endpointId, ConnectionInfo connectionInfo) {
			Log.d(TAG, "onConnectionInitiated");
			Nearby.Connections.acceptConnection(mGoogleApiClient, endpointId, mPayloadCallback)
					.setResultCallback(new ResultCallback<Status>() {
						@Override
						public void onResult(Status status) {
							Log.d(TAG, "Discovery accept connection result status = " + status);
						}
					});
		}

		@Override
		public void onConnectionResult(String endpointId, ConnectionResolution connectionResolution) {
			Status status = connectionResolution.getStatus();
			Log.d(TAG, "onConnectionResult: status = " + status);
			// The sender starts before requestInitialData because sendMessage drops data while no
			// sender exists. The participant then records itself as a non-owner with drawing
			// enabled and marks the session created.
			if (status.isSuccess()) {
				startMessageSender();
				mParticipantData = new ParticipantData();
				mParticipantData.setId(Preferences.USER_ID.get(mBroadcastService, null));
				mParticipantData.setName(mParticipantName);
				mParticipantData.setDrawingId(mDrawingId);
				mParticipantData.setOwner(false);
				mParticipantData.setDrawingEnabled(true);
				mParticipantDataList.add(mParticipantData);
				saveParticipantId(mParticipantData.getId());
				mParticipantManager.updateParticipant(mParticipantData);
				mSessionCreated = true;
				requestInitialData();
			} else {
				int code = status.getStatus().getStatusCode();
				// 8003: already connected to this endpoint
				if (code != 8003) {
					stop("failed");
				}
			}
		}

		@Override
		public void onDisconnected(String endpointId) {
			Log.d(TAG, "onDisconnected");
			disconnect(endpointId);
		}
	};

	//when Publisher
	private ConnectionLifecycleCallback mAdvertiserConnectionCallback = new ConnectionLifecycleCallback() {

		@Override
		public void onConnectionInitiated(String endpointId, ConnectionInfo connectionInfo) {
			Log.d(TAG, "onConnectionInitiated");
			// Returns without accepting when the display-metrics bytes cannot be built, so this
			// peer is never accepted and no participant record is made for it.
			if(createDisplayMetricsBytes() == null) return;

			Nearby.Connections.acceptConnection(mGoogleApiClient, endpointId, mPayloadCallback)
					.setResultCallback(new ResultCallback<Status>() {
						@Override
						public void onResult(Status status) {
							Log.d(TAG, "Advertiser accept connection result status = " + status);
						}
					});
		}

		@Override
		public void onConnectionResult(String endpointId, ConnectionResolution connectionResolution) {
			// The owner only logs the result; a participant is added to the list later, when its
			// requestInitialData message arrives.
			Status status = connectionResolution.getStatus();
			Log.d(TAG, "onConnectionResult: status = " + status);
		}

		@Override
		public void onDisconnected(String endpointId) {
			Log.d(TAG, "onDisconnected");
			disconnect(endpointId);
		}
	};

	/**
	 * P2P_STAR lets one advertiser hold connections to many discoverers. The owner is announced
	 * under its participant name and the service id from resources.
	 */
	private void startAdvertising() {
		connecting();
		AdvertisingOptions options = new AdvertisingOptions(Strategy.P2P_STAR);
		Nearby.Connections.startAdvertising(mGoogleApiClient, mParticipantName,
				mBroadcastService.getString(R.string.nearby_service_id), mAdvertiserConnectionCallback,
				options)
				.setResultCallback(new ResultCallback<Connections.StartAdvertisingResult>() {
					@Override
					public void onResult(Connections.StartAdvertisingResult result) {
						if (result.getStatus().isSuccess()) {
							connected();
							startMessageSender();
							// The null check keeps a repeated advertising success, for example
							// after a reconnect through connectGoogleApiClient, from adding a
							// second owner record.
							if(mParticipantData == null) {
								mParticipantData = new ParticipantData();
								mParticipantData.setId(Preferences.USER_ID.get(mBroadcastService, null));
								mParticipantData.setName(mParticipantName);
								mParticipantData.setDrawingId(mDrawingId);
								mParticipantData.setOwner(true);
								mParticipantData.setDrawingEnabled(true);
								mParticipantDataList.add(mParticipantData);
								saveParticipantId(mParticipantData.getId());
								mParticipantManager.updateParticipant(mParticipantData);

								// The Handler binds to the calling thread's Looper and runs
								// updateAllParticipantData about one second later.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										updateAllParticipantData();
									}
								}, 1000);
								mSessionCreated = true;
							}
						} else {
							// 8001: already advertising
							if (result.getStatus().getStatusCode() !=
									8001) {
								stop("failed");
							} else mSessionCreated = true;
						}
					}
				});
	}

	/**
	 * With more than 20 actions the list goes out in separate "actions" messages of up to 20 each,
	 * starting from index 0 whatever startIndex is. For 45 actions the windows are [0,20), [20,40)
	 * and [40,45); i then becomes 45, nextEndIndex is clamped to 45, and the loop ends.
	 */
	private void sendActions(String endpointId, int startIndex) {
		int length = mActions.size();
		if(length > 20) {
			// send in chunks of 20 actions
			int i = 0;
			int nextEndIndex = i + 20;
			while (i < nextEndIndex) {
				List<Action> actionList = mActions.subList(i, nextEndIndex);
				List<byte[]> packetData = WifiProtocol.buildMessageChunks(mSerializationHelper.convertActionsToJson(actionList).getBytes(), "actions");
				sendMessage(endpointId, packetData);
				i = nextEndIndex;
				nextEndIndex = i + 20;
				if(nextEndIndex > mActions.size()) nextEndIndex = mActions.size();
			}
		}else {
			// At 20 or fewer actions a single message is sent, holding a subList view from
			// startIndex, or the whole list when startIndex is 0.
			List<Action> actionList = startIndex > 0 ? mActions.subList(startIndex, mActions.size()) : mActions;
			List<byte[]> packetData = WifiProtocol
					.buildMessageChunks(mSerializationHelper.convertActionsToJson(actionList).getBytes(), "actions");

			sendMessage(endpointId, packetData);
		}
	}

	private void sendUserMessages(String endpointId) {
		List<byte[]> packetData = WifiProtocol
				.buildMessageChunks(mGson.toJson(mMessageDataList).getBytes(), "message");

		sendMessage(endpointId, packetData);
	}

	private void sendOpenDrawingEnabled(String endpointId) {
		List<byte[]> packetData = WifiProtocol.buildMessageChunks(new byte[0], "openDrawingEnabled");
		sendMessage(endpointId, packetData);
	}

	private void sendParticipantData() {
		List<byte[]> packetData = WifiProtocol
				.buildMessageChunks(mGson.toJson(mParticipantDataList).getBytes(), "participant_data");

		sendMessage(getParticipantEndpointIdList(), packetData);
	}

	private void sendParticipantData(String endpointId) {
		List<byte[]> packetData = WifiProtocol
				.buildMessageChunks(mGson.toJson(mParticipantDataList).getBytes(), "participant_data");

		sendMessage(endpointId, packetData);
	}

	private void sendInitialPages(String endpointId, InitialPagesData initialPagesData) {
		List<byte[]> packetData = WifiProtocol.buildMessageChunks(mGson.toJson(initialPagesData).getBytes(), "pages");
		sendMessage(endpointId, packetData);
	}

	private void sendActivePageNumber(String endpointId, Integer page) {
		List<byte[]> packetData = WifiProtocol.buildMessageChunks(mGson.toJson(page).getBytes(), "activePage");
		sendMessage(endpointId, packetData);
	}

	private void sendDisplayMetrics(String endpointId, String displayMetrics) {
		List<byte[]> packetData = WifiProtocol.buildMessageChunks(displayMetrics.getBytes(), "ownerDisplayMetrics");
		sendMessage(endpointId, packetData);
	}

	private List<String> getParticipantEndpointIdList() {
		return getParticipantEndpointIdList(null);
	}

	/**
	 * Skips this device's own record and the record whose id equals exceptId, and returns the
	 * endpoint stored in each remaining record. A null exceptId skips nothing extra unless a
	 * record id is also null.
	 */
	private List<String> getParticipantEndpointIdList(String exceptId) {
		List<String> endpointIdList = new ArrayList<>();
		for (ParticipantData participantData : mParticipantDataList) {
			if (!TextUtils.equals(mParticipantData.getId(), participantData.getId()) && !TextUtils.equals(exceptId, participantData.getId()))
				endpointIdList.add(participantData.getLocalIpAddress());
		}
		return endpointIdList;
	}

	/**
	 * Ends the session as failed when the discovery client is not connected, because
	 * requestConnection would need a connected client.
	 */
	public void connectToEndpoint(EndpointData endpointData){
		mGoogleApiClient = DiscoveryManager.getInstance(mBroadcastService).getGoogleApiClient();
		if (mGoogleApiClient.isConnected()) {
			mOwnerEndpointId = endpointData.getEndpointId();
			Nearby.Connections.requestConnection(mGoogleApiClient, mParticipantName, endpointData.getEndpointId(),
					mDiscovererConnectionCallback);
		} else {
			stop("failed");
		}
	}

	/**
	 * Each call builds a new sender around the current client; it runs on the participant's
	 * connection success and the owner's advertising success.
	 */
	private void startMessageSender() {

		mNearbyMessageSender = new NearbyMessageSender(mGoogleApiClient);
		mNearbyMessageSender.start();
	}

	@Override
	protected void sendDataToParticipants(List<byte[]> dataBytes) {
		sendMessage(getParticipantEndpointIdList(), dataBytes);
	}

	@Override
	protected void sendDataToParticipantsWithExclude(List<byte[]> dataBytes, String exceptId) {
		sendMessage(getParticipantEndpointIdList(exceptId), dataBytes);
	}

	@Override
	protected void sendDataToOwner(List<byte[]> dataBytes) {
		sendMessage(mOwnerEndpointId, dataBytes);
	}

	private void sendMessage(String endpointId, List<byte[]> messageBytes) {
		sendMessage(Collections.singletonList(endpointId), messageBytes);
	}

	/**
	 * An empty target list is dropped here as well, so an owner with no participants sends
	 * nothing.
	 */
	private void sendMessage(List<String> endpointIdList, List<byte[]> messageBytes) {
		if (mNearbyMessageSender == null) return;
		if (endpointIdList == null || endpointIdList.isEmpty()) return;

		mNearbyMessageSender.sendMessage(endpointIdList, messageBytes);
	}

	/**
	 * Only a publisher starts advertising here; participants join through addParticipant instead.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		if ( mParticipantStatus == SessionManager.ParticipantStatus.PUBLISHER) {
			startAdvertising();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(TAG, "onConnectionSuspended() called with: cause = [" + cause + "]");
	}

	/**
	 * Raises the failure broadcast only once, until connectGoogleApiClient is called to retry.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d(TAG, "onConnectionFailed() called with: result = [" + connectionResult + "]");

		if (!mResolvingError) {
			mResolvingError = true;
			sendLocalBroadcast("googleApiConnectionFailed", connectionResult);
		}
	}

	/**
	 * The base setup runs first; connect() is asynchronous and leads to onConnected or
	 * onConnectionFailed.
	 */
	@Override
	public void createSession(String serverName) {
		super.createSession(serverName);

		mGoogleApiClient = new GoogleApiClient.Builder(mBroadcastService)
				.addApi(Nearby.CONNECTIONS_API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();

		mGoogleApiClient.connect();
	}

	/**
	 * The owner disconnects each non-owner participant while the client is connected and then
	 * stops advertising; a participant disconnects only from the owner. Afterwards the client and
	 * sender are shut down, KEY is broadcast, and the service stops itself.
	 */
	@Override
	public void stop(String KEY) {
		super.stop(KEY);

		if (isOwner()) {
			for (ParticipantData participantData : mParticipantDataList) {
				if (!participantData.isOwner() && mGoogleApiClient.isConnected()) {
					Nearby.Connections.disconnectFromEndpoint(mGoogleApiClient, participantData.getLocalIpAddress());
				}
			}
			Nearby.Connections.stopAdvertising(mGoogleApiClient);
		} else {
			if (mOwnerEndpointId != null && mGoogleApiClient.isConnected())
				Nearby.Connections.disconnectFromEndpoint(mGoogleApiClient, mOwnerEndpointId);
		}

		if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
		if (mNearbyMessageSender != null) mNearbyMessageSender.quit();

		sendLocalBroadcast(KEY);
		mBroadcastService.stopSelf();
	}

	@Override
	public void addParticipant(String name, Object object) {
		// Anything other than EndpointData cannot be connected to, so the session ends as failed.
		if(!(object instanceof EndpointData)){
			stop("failed");
			return;
		}

		// The name is stored first because requestConnection and the participant record built on
		// success both read it.
		mParticipantName = name;
		connectToEndpoint((EndpointData)object);
	}

	/**
	 * Clears the error guard, then connects only when the client is neither connected nor
	 * connecting, so repeated calls do not start overlapping attempts.
	 */
	public void connectGoogleApiClient() {
		mResolvingError = false;

		if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
			mGoogleApiClient.connect();
		}
	}

	/**
	 * On the owner, an unknown endpoint is ignored; otherwise the updated list goes out only when
	 * size exceeds 1, meaning someone besides the owner remains. On a participant any disconnect
	 * ends the whole session as a timeout.
	 */
	private void disconnect(String endpointId) {
		Log.d(TAG, endpointId + " disconnected");
		if (isOwner()) {
			ParticipantData participantData = removeParticipantByEndpointId(endpointId);
			if (participantData == null) return;
			if(mParticipantDataList.size() > 1) sendParticipantData();
			updateAllParticipantData();

		} else {
			stop("timeout");
		}
	}

	@Override
	public void updatePageType(PageEntity pageEntity) {

	}

	/**
	 * When several records match the id, the last one wins, and the flag travels as the text
	 * "true" or "false".
	 */
	@Override
	public void enableDrawing(String userId, boolean enable) {
		List<byte[]> messages = WifiProtocol.buildMessageChunks(String.valueOf(enable).getBytes(), "enableDrawing");
		ParticipantData participantData = null;
		for (ParticipantData data: mParticipantDataList){
			if(TextUtils.equals(userId, data.getId())) participantData = data;
		}
		sendMessage(participantData.getLocalIpAddress(), messages);
	}

	/**
	 * The protocol object collects chunks and calls back once per completed message. Keys that
	 * change participant state or drawing rights are obeyed only from the owner's endpoint, and
	 * unknown keys are ignored.
	 */
	private void handleReceivedPayload(final String endpointId, Payload payload) {
		mWifiProtocol.handleReceivedData(payload.asBytes(), new WifiProtocol.DataCompletedCallback() {
			@Override
			public void onDataCompleted(String json, String KEY) {
				switch (KEY){
					case "requestInitialData":
						handleRequestInitialData(endpointId, json);
						break;
					case "ownerDisplayMetrics":
						handleReceivedDisplayMetrics(json);
						break;
					case "participant_data":
						if (isFromOwner(endpointId)) handleReceivedParticipantData(json);
						break;
					case "actions":
						handleReceivedActions(json, endpointId);
						break;
					case "updateTemporaryAction":
						handleReceivedTemporaryActions(json, endpointId, false);
						break;
					case "removeTemporaryAction":
						handleReceivedTemporaryActions(json, endpointId, true);
						break;
					case "pages":
						handleReceivedInitialPages(json);
						break;
					case "activePage":
						handleReceivedActivePage(json);
						break;
					case "pageOrders":
						handleReceivedPageOrders(json);
						break;
					case "pageData":
						handleReceivedPages(json);
						break;
					case "pageDeleted":
						handleReceivedPageDelete(json);
						break;
					case "message":
						handleReceivedMessages(json, endpointId);
						break;
					case "openDrawingEnabled":
						if (isFromOwner(endpointId)) enableOpenDrawing();
						break;
					case "enableDrawing":
						if (isFromOwner(endpointId)) enableDrawing(Boolean.parseBoolean(json));
						break;
					case "individualMode":
						updateIndividualModeState(Boolean.parseBoolean(json));
						break;
				}
			}
		});
	}

	/**
	 * Always false on the owner, so an owner never applies owner-only keys even if a participant
	 * sends them.
	 */
	private boolean isFromOwner(String endpointId) {
		return !isOwner() && mOwnerEndpointId != null && TextUtils.equals(mOwnerEndpointId, endpointId);
	}

	/**
	 * The request is a JSON map with "id" and "name". The sender is registered under its endpoint
	 * before the initial data goes out, so the participant list sent back already includes it.
	 */
	private void handleRequestInitialData(String endpointId, String json) {
		Type type = new TypeToken<Map<String, String>>() {}.getType();
		Map<String, String> requestData = mGson.fromJson(json, type);
		String id = requestData.get("id");
		String name = requestData.get("name");

		updateParticipant(id, name, endpointId);
		sendInitialDataToParticipant(endpointId);
	}

	/**
	 * Sends the participant list, pages, active page, the open-drawing flag when set, display
	 * metrics, actions and chat messages in that order. For pages numbered 1, 2 and 3 with page 2
	 * active, orders is [1,2,3], data has keys "1", "2" and "3", and activePage is 2; with no
	 * active page it stays 0, and with several the last one wins.
	 */
	private void sendInitialDataToParticipant(String endpointId) {
		sendParticipantData(endpointId);

		List<PageEntity> pages = PageManager.getPages(mDrawingId);
		Integer activePage = 0;
		List<Integer> pageOrders = new ArrayList<>();
		Map<String, PageDto> pageDtos = new HashMap<>();
		for (PageEntity pageEntity : pages) {
			pageOrders.add(pageEntity.getNumber());
			pageDtos.put(String.valueOf(pageEntity.getNumber()), PageDto.makePageDtoFromEntity(pageEntity));
			if (pageEntity.getActive()) activePage = pageEntity.getNumber();
		}

		InitialPagesData initialPagesData = new InitialPagesData();
		initialPagesData.setOrders(pageOrders);
		initialPagesData.setData(pageDtos);
		sendInitialPages(endpointId, initialPagesData);
		sendActivePageNumber(endpointId, activePage);
		if(mOpenDrawing) sendOpenDrawingEnabled(endpointId);
		sendDisplayMetrics(endpointId, mDisplayMetrics);
		sendActions(endpointId, 0);
		sendUserMessages(endpointId);
	}

	/**
	 * Runs once the connection to the owner succeeds; the owner answers with the full initial data
	 * through handleRequestInitialData.
	 */
	private void requestInitialData(){
		Map<String, String> requestData = new HashMap<>();
		requestData.put("name", mParticipantName);
		requestData.put("id", Preferences.USER_ID.get(mBroadcastService, null));

		Type type = new TypeToken<Map<String, String>>(){}.getType();
		String json = mGson.toJson(requestData, type);

		List<byte[]> packetData = WifiProtocol.buildMessageChunks(json.getBytes(), "requestInitialData");
		sendDataToOwner(packetData);
	}
}
