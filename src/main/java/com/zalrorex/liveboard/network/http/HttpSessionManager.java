/*
 * Runs a shared drawing session over HTTP polling, either as the publisher who creates a session
 * or as a subscriber who joins one by numeric room code. The publisher drains its queued local
 * actions every two seconds into numbered ActionData batches and sends them, and sends a
 * keep-alive every minute. The subscriber polls for actions after the last applied number, buffers
 * them by number and applies them in consecutive order. Both roles poll session data to refresh
 * participants, and they stop when the server reports the session finished. Network callbacks and
 * scheduled tasks share the session data, own participant and counters, and stop shuts the pool
 * down before telling the server that the owner finished or the participant left.
 */
package com.zalrorex.liveboard.network.http;

import android.widget.Toast;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.actions.Action;
import com.zalrorex.liveboard.actions.ChangeBackgroundAction;
import com.zalrorex.liveboard.actions.DrawingAction;
import com.zalrorex.liveboard.actions.DrawingActionText;
import com.zalrorex.liveboard.data.Page;
import com.zalrorex.liveboard.network.AsyncCallback;
import com.zalrorex.liveboard.network.BroadcastService;
import com.zalrorex.liveboard.network.SessionConnector;
import com.zalrorex.liveboard.network.SessionManager;
import com.zalrorex.liveboard.network.data.ActionData;
import com.zalrorex.liveboard.network.data.MessageData;
import com.zalrorex.liveboard.network.data.ParticipantData;
import com.zalrorex.liveboard.network.data.SessionData;
import com.zalrorex.liveboard.network.data.SessionOwnerData;
import com.zalrorex.liveboard.util.AnalyticsUtils;
import com.zalrorex.liveboard.util.ApiUtils;
import com.zalrorex.liveboard.util.Preferences;
import com.zalrorex.liveboard.util.SerializationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import retrofit.RetrofitError;

public class HttpSessionManager extends SessionManager {

	/**
	 * Delay, in seconds, between publisher send batches; the first batch also waits this long.
	 */
	private static final int PUBLISH_PERIOD_SECONDS = 2;
	/**
	 * Upper bound on actions taken from the queue for one send.
	 */
	private static final int MAX_ACTION_COUNT = 50;

	private static final int KEEP_ALIVE_PERIOD_SECONDS = 60;
	private static final int SESSION_DATA_PERIOD_SECONDS = 5;
	/**
	 * Delay between subscriber action polls; it is also the subscriber's message receiver delay.
	 */
	private static final int SUBSCRIBER_PERIOD_SECONDS = 2;

	private SessionData mSessionData;
	private SessionConnector mSessionConnector;
	private HttpMessageManager mMessageManager;

	private ScheduledFuture<?> mKeepAliveSchedulerHandler;
	private ScheduledFuture<?> mRequestSessionDataHandler;

	/**
	 * Received actions keyed by sequence number, so out-of-order or duplicate arrivals wait or
	 * overwrite until their number is next to apply; it is created only when joining as
	 * subscriber.
	 */
	private Map<Integer, ActionData> mAllReceivedActions;

	/**
	 * Highest sequence number already applied; a subscriber starts at -1 so the first request asks
	 * for everything after -1.
	 */
	private int mLastReceivedActionNum;
	/**
	 * Number for the next outgoing action; it is reset to 0 when a session is created and
	 * increments once per serialized action.
	 */
	private int mNextPublishingDataNum;

	private int mEmptyActionsReceivedCount;
	/**
	 * Poll ticks still to skip before asking the server again; it is set by the back-off in
	 * retrieveLatestActions.
	 */
	private int mActionRequestsToSkipCount;

	private ScheduledFuture<?> mSendActionSchedulerHandler;

	/**
	 * The connector and message manager both take the API URL from ApiUtils.
	 */
	public HttpSessionManager(final BroadcastService broadcastService,
			int drawingId, final ParticipantStatus participantStatus) {
		super(broadcastService,	drawingId, participantStatus);

		String apiUrl = ApiUtils.getInstance().getApiUrl();
		this.mSessionConnector = new HttpSessionConnector(apiUrl);

		this.mMessageManager = new HttpMessageManager(mBroadcastService, apiUrl);
	}

	@Override
	public void createSession(String displayMetrics) {
		// Guards against a second create while the first request is still pending; the flag is
		// cleared only after success or failure.
		if (!mConnecting) {
			mConnecting = true;

			sendLocalBroadcast("connecting");

			SessionOwnerData sessionOwnerData = new SessionOwnerData();
			sessionOwnerData.setHostName(mParticipantName);
			sessionOwnerData.setStatus(SessionData.Status.STARTED);

			mSessionConnector.createSession(sessionOwnerData,
					new AsyncCallback<SessionData>() {
						@Override
						public void success(SessionData sessionData) {
							mSessionCreated = true;

							mSessionData = sessionData;
							mParticipantStatus = ParticipantStatus.PUBLISHER;
							mParticipantData = getPublisherParticipantData(sessionData);

							// A session without a participant flagged as owner cannot be published
							// to, so it stops as failed.
							if (mParticipantData == null) {
								stop("failed");
							} else {
								mActions.clear();
								loadInitialActions();

								String senderId = mParticipantData.getId();
								String roomId = String.valueOf(sessionData.getCode());

								Preferences.SENDER_ID.set(mBroadcastService.getApplicationContext(), senderId);
								// The publisher's message receiver starts with no delay, while a
								// subscriber's uses SUBSCRIBER_PERIOD_SECONDS.
								mMessageManager.createMessageDataReceiverScheduler(0);

								// Shows the room code that others need to join.
								Toast.makeText(mBroadcastService, String.valueOf(roomId), Toast.LENGTH_LONG).show();
								// Numbering restarts at 0, matching a subscriber that starts at -1
								// and applies number 0 first.
								mNextPublishingDataNum = 0;
								createActionDataSenderScheduler();
								createKeepAliveScheduler();
								createGetSessionDataScheduler(1, false);

								sendLocalBroadcast("done");

								mConnecting = false;
							}
						}

						@Override
						public void failure(Exception e) {
							stop("failed");
							mConnecting = false;
							AnalyticsUtils.logError("Create session", e);
						}
					});
		}
	}

	/**
	 * Returns the first participant flagged as owner, or null when the list is null or holds no
	 * owner.
	 */
	private ParticipantData getPublisherParticipantData(SessionData sessionData) {
		List<ParticipantData> list = sessionData.getParticipantDataList();

		if (list != null) {
			for (ParticipantData data : list) {
				if (data.isOwner()) {
					return data;
				}
			}
		}

		return null;
	}

	private void createActionDataSenderScheduler() {
		final Runnable actionDataSender = new Runnable() {
			@Override
			public void run() {
				if (!mActions.isEmpty()) {
					List<Action> actionsToSend = getActionsToSend();
					sendActionData(actionsToSend, false);
				}
			}
		};

		// Fixed-rate sender whose ticks do nothing while the queue is empty.
		this.mSendActionSchedulerHandler = mScheduledThreadPool.scheduleAtFixedRate(actionDataSender,
				PUBLISH_PERIOD_SECONDS, PUBLISH_PERIOD_SECONDS, TimeUnit.SECONDS);

		// One-shot task that cancels the sender after one hour, after which no more actions are
		// published.
		mScheduledThreadPool.schedule(new Runnable() {
			@Override
			public void run() {
				mSendActionSchedulerHandler.cancel(true);
			}
		}, 1, TimeUnit.HOURS);
	}

	/**
	 * Example: queue [A, B, image, C] gives [A, B] and leaves [image, C]; the next call gives
	 * [image] alone, and the one after gives [C].
	 */
	private List<Action> getActionsToSend() {
		List<Action> actionsToSend = new ArrayList<>();

		while (!mActions.isEmpty() && actionsToSend.size() < MAX_ACTION_COUNT) {
			if (!isBackgroundImageChangeAction(mActions.get(0))) {
				Action action = mActions.remove(0);
				actionsToSend.add(action);
			} else {
				// background image changes are always sent alone
				if (actionsToSend.isEmpty()) {
					actionsToSend.add(mActions.remove(0));
				}
				break;
			}
		}

		return actionsToSend;
	}

	private boolean isBackgroundImageChangeAction(Action action) {
		// A background change counts here only when it carries an encoded image; other background
		// changes are batched like any action.
		return (action instanceof ChangeBackgroundAction && ((ChangeBackgroundAction) action).getEncodedImage() != null);
	}

	private void sendActionData(final List<Action> actions, final boolean retry) {
		final List<ActionData> actionDataList = new ArrayList<>(actions.size());

		for (Action action : actions) {
			ActionData actionData = new ActionData();

			// Text actions get their Y transformed only for serialization and are restored right
			// after, so the queued object is left as it was.
			if (action instanceof DrawingActionText) {
				((DrawingActionText) action).transformY(true);
			}

			String actionJson = SerializationHelper.getInstance()
					.convertActionToJson(action);

			if (action instanceof DrawingActionText) {
				((DrawingActionText) action).transformY(false);
			}

			actionData.setSer(actionJson);
			actionData.setCode(mSessionData.getCode());
			// Numbers are consumed here, before the send, and a retry resends the same list, so it
			// reuses the same numbers.
			actionData.setNum(mNextPublishingDataNum++);

			actionDataList.add(actionData);
		}

		mSessionConnector.sendActions(actionDataList,
				new AsyncCallback<Object>() {
					@Override
					public void success(Object data) {
						// no op
					}

					@Override
					public void failure(Exception e) {
						// A failed lone background image is reported to the user and not retried;
						// other batches get one retry, whose own failure is only logged.
						if (actions.size() == 1
								&& isBackgroundImageChangeAction(actions.get(0))) {
							Toast.makeText(mBroadcastService, mBroadcastService.getString(R.string.error_background_broadcast_failed), Toast.LENGTH_LONG).show();
						} else {
							if (!retry) {
								mSessionConnector.sendActions(actionDataList,
										new AsyncCallback<Object>() {
											@Override
											public void success(Object data) {
												// no op
											}

											@Override
											public void failure(Exception e) {
												AnalyticsUtils.logError("Send actions", e);
											}
										});
							}
							AnalyticsUtils.logError("Send actions", e);
						}
					}
				});
	}

	private void createKeepAliveScheduler() {
		final Runnable keepAliveSender = new Runnable() {
			@Override
			public void run() {
				// Uses the session id, while action and session-data requests use the numeric
				// code.
				mSessionConnector.keepAlive(mSessionData.getId());
			}
		};

		// First keep-alive after 60 seconds, then every 60; like the sender, it is cancelled after
		// one hour.
		this.mKeepAliveSchedulerHandler = mScheduledThreadPool
				.scheduleAtFixedRate(keepAliveSender, KEEP_ALIVE_PERIOD_SECONDS,
						KEEP_ALIVE_PERIOD_SECONDS, TimeUnit.SECONDS);

		mScheduledThreadPool.schedule(new Runnable() {
			@Override
			public void run() {
				mKeepAliveSchedulerHandler.cancel(true);
			}
		}, 1, TimeUnit.HOURS);
	}

	/**
	 * One-shot request that schedules the next one after each success, forming a chain with a
	 * 5-second gap; a failure schedules one retry with retry set, and a second failure in a row
	 * stops the session with "timeout".
	 */
	private void createGetSessionDataScheduler(int timeoutSeconds, final boolean retry) {
		if (mSessionData != null) {
			final Runnable sessionDataRequestSender = new Runnable() {
				@Override
				public void run() {
					mSessionConnector.getSessionDataByCode(mSessionData.getCode(),
							new AsyncCallback<SessionData>() {
								@Override
								public void success(SessionData sessionData) {
									// While a connect is in progress the response is dropped and
									// no next request is scheduled.
									if (!mConnecting) {
										mSessionData = sessionData;

										if (sessionData.getStatus() == SessionData.Status.FINISHED) {
											mBroadcastService.stop("timeout");
										} else {
											List<ParticipantData> participantDataList = sessionData
													.getParticipantDataList();

											// Replaces the own participant with the server's fresh
											// copy, matched by id.
											for (ParticipantData participantData : participantDataList) {
												if (mParticipantData.getId().equals(participantData.getId())) {
													mParticipantData = participantData;
												}
											}

											updateParticipantsInDB(participantDataList);

											mParticipantDataList = participantDataList;
											createGetSessionDataScheduler(SESSION_DATA_PERIOD_SECONDS, false);
										}
									}
								}

								@Override
								public void failure(Exception e) {
									if (!retry) {
										createGetSessionDataScheduler(SESSION_DATA_PERIOD_SECONDS, true);
									} else {
										stop("timeout");
									}
									AnalyticsUtils.logError("Get session data", e);
								}
							});
				}
			};

			// Skipped once stop has shut the pool down, because scheduling on a shut-down executor
			// throws RejectedExecutionException.
			if (!mScheduledThreadPool.isShutdown()) {
				mRequestSessionDataHandler = mScheduledThreadPool.schedule(
						sessionDataRequestSender, timeoutSeconds, TimeUnit.SECONDS);
			}
		}
	}

	@Override
	public void addParticipant(final String participantName, Object participantData) {
		// The participant data must be the room code as a String; Integer.parseInt below throws
		// NumberFormatException if it is not numeric.
		if (!(participantData instanceof String)) {
			stop("failed");
		} else {
			final String roomId = (String) participantData;

			mConnecting = true;
			sendLocalBroadcast("connecting");

			ParticipantData tempParticipantData = new ParticipantData();
			tempParticipantData.setName(participantName);
			tempParticipantData.setSessionCode(Integer.parseInt(roomId));

			mParticipantStatus = ParticipantStatus.SUBSCRIBER;

			mSessionConnector.addParticipant(Integer.parseInt(roomId), participantName,
					new AsyncCallback<ParticipantData>() {
						@Override
						public void success(final ParticipantData participantData) {
							mSessionCreated = true;
							mParticipantData = participantData;

							mSessionConnector.getSessionDataByCode(Integer.parseInt(roomId),
									new AsyncCallback<SessionData>() {
								@Override
								public void success(SessionData sessionData) {
									// Joining a session already marked finished fails.
									if (sessionData.getStatus() == SessionData.Status.FINISHED) {
										stop("failed");
									} else {
										mSessionData = sessionData;
										// Applying starts at number 0 because applyReceivedActions
										// begins at this value plus one.
										mLastReceivedActionNum = -1;
										mAllReceivedActions = new TreeMap<>();

										mSessionData.getOwnerMetaData();
										Preferences.SENDER_ID.set(mBroadcastService.getApplicationContext(), participantData.getId());

										// Passes the owner's width and height from the session's
										// owner metadata.
										mMessageManager.init(roomId,
												sessionData.getOwnerMetaData().getWidth(),
												sessionData.getOwnerMetaData().getHeight());

										mMessageManager.createMessageDataReceiverScheduler(SUBSCRIBER_PERIOD_SECONDS);

										createGetSessionDataScheduler(1, false);
										// Action polling starts immediately, then repeats every
										// SUBSCRIBER_PERIOD_SECONDS.
										createActionDataReceiverScheduler(0);

										mConnecting = false;
									}
								}

								@Override
								public void failure(Exception e) {
									mConnecting = false;
									mBroadcastService.stop("failed");
									AnalyticsUtils.logError("Get session data", e);
								}
							});
						}

						@Override
						public void failure(Exception e) {
							mBroadcastService.stop("failed");
							AnalyticsUtils.logError("Add participant", e);
						}
					});
		}
	}

	@Override
	public void addPage(Page page) {
		// not supported
	}

	@Override
	public void updateTemporaryAction(DrawingAction action) {
		// not supported
	}

	@Override
	public void removeTemporaryAction(DrawingAction action) {
		// not supported
	}

	/**
	 * Self-rescheduling one-shot task that fetches synchronously on a pool thread; it reschedules
	 * only while the status is still SUBSCRIBER.
	 */
	private void createActionDataReceiverScheduler(long timeoutSeconds) {
		final Runnable latestActionsRequestSender = new Runnable() {
			@Override
			public void run() {
				try {
					retrieveLatestActions();

					if (mParticipantStatus == ParticipantStatus.SUBSCRIBER) {
						createActionDataReceiverScheduler(SUBSCRIBER_PERIOD_SECONDS);
					}
				} catch (Exception e) {
					RetrofitError retrofitError = null;
					if (e instanceof RetrofitError) {
						retrofitError = (RetrofitError) e;
					}

					// Only an HTTP error with a response other than 401 is retried after 2
					// seconds; a 401, an error without a response, or any other exception stops
					// the session with "timeout".
					if (retrofitError != null && retrofitError.getResponse() != null
							&& retrofitError.getResponse().getStatus() != 401) {
						createActionDataReceiverScheduler( SUBSCRIBER_PERIOD_SECONDS);
					} else {
						mBroadcastService.stop("timeout");
					}
					AnalyticsUtils.logError("Latest actions", e);
				}
			}
		};

		mScheduledThreadPool.schedule(latestActionsRequestSender, timeoutSeconds,
				TimeUnit.SECONDS);
	}

	/**
	 * Back-off: after 4 empty replies one tick is skipped, after 5 three, after 6 five, and from 7
	 * on seven, so at most one request goes out every 8 ticks, about every 16 seconds; any
	 * non-empty reply resets both counters.
	 */
	private void retrieveLatestActions() {
		if (mActionRequestsToSkipCount > 0) {
			--mActionRequestsToSkipCount;
		} else {
			List<ActionData> actionsList = mSessionConnector.getLatestActions(mSessionData.getCode(), mLastReceivedActionNum);

			if (!actionsList.isEmpty()) {
				for (ActionData actionData : actionsList) {
					mAllReceivedActions.put(actionData.getNum(), actionData);
				}

				applyReceivedActions();

				mEmptyActionsReceivedCount = 0;
				mActionRequestsToSkipCount = 0;
			} else {
				// back off polling after repeated empty responses
				++mEmptyActionsReceivedCount;
				if (mEmptyActionsReceivedCount >= 4) {
					// Caps the count at 7 so the skip never exceeds 1 + 2 * 3 = 7.
					int usedEmptyActionsCount = (mEmptyActionsReceivedCount < 7 ? mEmptyActionsReceivedCount : 7);
					mActionRequestsToSkipCount = 1 + 2 * (usedEmptyActionsCount - 4);
				}
			}
		}
	}

	/**
	 * Applies the longest consecutive run starting right after the last applied number and stores
	 * it in one call.
	 */
	private void applyReceivedActions() {
		int currentActionNum = mLastReceivedActionNum + 1;

		// If the next number is missing, the marker moves on by one without applying anything.
		// Example: last 4 with {6, 7} buffered sets last to 5, and the next call applies 6 and 7.
		if (mAllReceivedActions.get(currentActionNum) == null) {
			currentActionNum = ++mLastReceivedActionNum;
		}

		List<Action> actionList = new ArrayList<>();

		ActionData actionData;
		while ((actionData = mAllReceivedActions.remove(currentActionNum)) != null) {
			Action action = SerializationHelper.getInstance()
					.convertJsonToAction(actionData.getSer());
			// Stops the run at unparsable JSON; that entry is already removed, and the marker
			// stays at the previous number.
			if (action == null) {
				break;
			}

			if (action instanceof DrawingActionText) {
				((DrawingActionText) action).transformY(false);
			}

			// The sequence number becomes the action's order.
			action.setOrder(actionData.getNum());
			actionList.add(action);

			// Only raises the marker, so it never moves backwards.
			if (mLastReceivedActionNum < currentActionNum) {
				mLastReceivedActionNum = currentActionNum;
			}
			++currentActionNum;
		}

		if (!actionList.isEmpty()) {
			setDrawingIdAndInsertToDB(actionList);
		}
	}

	/**
	 * Best-effort removal from the session; both outcomes are ignored.
	 */
	public void deleteParticipant() {
		if (mSessionData != null && mParticipantData != null) {
			mSessionConnector.removeParticipant(mSessionData.getId(),
					mParticipantData.getId(), new AsyncCallback<Boolean>() {
						@Override
						public void success(Boolean ok) {
							// no op
						}

						@Override
						public void failure(Exception e) {
							// no op
						}
					});
		}

	}

	@Override
	public void stop(String action) {
		// Shutting the pool down cancels every scheduled sender, poller and one-hour cancel task
		// before the server is told the outcome.
		super.stop(action);

		if (mScheduledThreadPool != null) {
			mScheduledThreadPool.shutdownNow();
		}

		mMessageManager.cancelMessageDataReceiver();

		if (mParticipantData != null && mSessionData != null) {
			// The owner ends the whole session by marking it finished, while any other participant
			// only removes itself.
			if (mParticipantData.isOwner()) {
				mSessionConnector.updateStatus(mSessionData.getId(),
						SessionData.Status.FINISHED);
			} else {
				deleteParticipant();
			}
		}
	}

	public void requestHost() {
		// Only a non-publisher asks to host, and the reply is ignored either way.
		if (mParticipantStatus != ParticipantStatus.PUBLISHER) {
			mSessionConnector.requestHost(mSessionData.getId(),
					mParticipantData.getId(), new AsyncCallback<Object>() {
						@Override
						public void success(Object response) {
							// no op
						}

						@Override
						public void failure(Exception e) {
							// no op
						}
					});
		}

	}

	@Override
	public void enableDrawing(String participantId, boolean isEnabled) {
		// not supported
	}

	@Override
	public void updateSessionMode(boolean individual) {
		// not supported
	}

	@Override
	public void sendPointerMessage(String text, int x, int y) {
		MessageData messageData = new MessageData();
		// The message carries the session code as text plus the sender's id and name, so receivers
		// can tell who points where.
		messageData.setCode(String.valueOf(mSessionData.getCode()));
		messageData.setText(text);
		messageData.setSenderId(mParticipantData.getId());
		messageData.setSender(mParticipantData.getName());
		messageData.setX(x);
		messageData.setY(y);

		mMessageManager.sendMessage(messageData);
	}

	@Override
	public String getSessionCode() {
		// Returns an empty string until session data has arrived.
		return mSessionData != null ? String.valueOf(mSessionData.getCode()) : "";
	}

}
