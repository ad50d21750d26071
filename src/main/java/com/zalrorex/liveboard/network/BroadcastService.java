/*
 * Runs one shared-drawing session as an Android Service and lets bound components drive it.
 * onStartCommand reads an intent built by getShareIntent or getJoinIntent. It picks a
 * SessionManager subclass from the network type and the publisher or subscriber role, and stores
 * it in mSessionManager. Most public methods then delegate to that field, and transport-specific
 * calls are forwarded only when the stored manager is of the matching subclass. Components reach
 * the instance through LocalBinder, and stop ends the session, resets participant colours, cancels
 * any pending delayed update and stops the service.
 */
package com.zalrorex.liveboard.network;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.zalrorex.liveboard.actions.Action;
import com.zalrorex.liveboard.actions.DrawingAction;
import com.zalrorex.liveboard.actions.DrawingActionPointDot;
import com.zalrorex.liveboard.network.BroadcastNetworkTypeHelper.NetworkType;
import com.zalrorex.liveboard.network.firebase.FirebaseSessionManager;
import com.zalrorex.liveboard.network.wifi.EndpointData;
import com.zalrorex.liveboard.network.wifi.WifiSessionManager;
import com.zalrorex.liveboard.network.wifi.hotspot.HotspotSessionManager;
import com.zalrorex.liveboard.network.wifi.nearby.NearbySessionManager;
import com.zalrorex.liveboard.network.wifi.wifidirect.WifiDirectSessionManager;
import com.zalrorex.liveboard.persistence.entity.DrawingEntity;
import com.zalrorex.liveboard.persistence.entity.PageEntity;
import com.zalrorex.liveboard.util.LogUtils;
import com.zalrorex.liveboard.util.ParticipantColorManager;
import com.zalrorex.liveboard.util.Preferences;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BroadcastService extends Service {

    /**
     * Returned by every onBind call, so all clients in the same process get a handle to this one
     * service instance.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Null until onStartCommand handles a publisher or subscriber intent, and set back to null by
     * stop. The null-guarded getters return defaults while it is null, but enableDrawing,
     * updateSessionMode, getParticipantId, addAction and the page methods dereference it directly.
     * Those need a live session, which isSessionManagerAlive reports.
     */
    private SessionManager mSessionManager;
    // executor to perform temporary action updating after delay
    private ScheduledExecutorService mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    // keeping the reference needed to cancel the pending temporary action update
    private ScheduledFuture<?> mUpdateTemporaryActionHandler;

    /**
     * The extra keys must match the ones read in onStartCommand. Because "useNearby" is always
     * INTERNET here, a share started with this intent always gets a FirebaseSessionManager in the
     * publisher role.
     */
    public static Intent getShareIntent(Context context, DrawingEntity drawingEntity, boolean openDrawing) {
        Intent intent = new Intent(context, BroadcastService.class);
        intent.setAction("publisherAction");
        intent.putExtra("drawingId", drawingEntity.getId());
        intent.putExtra("groupId", drawingEntity.getGroupId());
        // pass the display metrics of the app which creates the session
        intent.putExtra("data", drawingEntity.getSerializedDisplayMetrics());
        intent.putExtra("openDrawing", openDrawing);
        // Despite its key, this extra holds a NetworkType constant name, which onStartCommand
        // parses with valueOf.
        intent.putExtra("useNearby", BroadcastNetworkTypeHelper.NetworkType.INTERNET.name());
        return intent;
    }

    /**
     * A QR-code scan passes a session id and manual entry passes a session code, under different
     * keys. onStartCommand joins by id whenever that extra is non-empty.
     */
    public static Intent getJoinIntent(Context context, String sessionCodeOrId, boolean isIdFromQRCode) {
        Intent intent = new Intent(context, BroadcastService.class);
        intent.setAction("subscriberAction");
        if (isIdFromQRCode) {
            intent.putExtra("sessionId", sessionCodeOrId);
        } else {
            intent.putExtra("sessionCode", sessionCodeOrId);
        }
        intent.putExtra("useNearby", BroadcastNetworkTypeHelper.NetworkType.INTERNET.name());
        intent.putExtra("openDrawing", true);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Join intents carry no drawingId, so subscribers start with 0 here.
            long drawingId = intent.getLongExtra("drawingId", 0);
            String groupId = intent.getStringExtra("groupId");
            String userName = Preferences.USER_NAME.get(this, "");
            // valueOf throws if the extra is missing (NullPointerException) or is not an exact
            // constant name (IllegalArgumentException), so every start intent must set it.
            NetworkType networkType = NetworkType.valueOf(intent.getStringExtra("useNearby"));

            if ("publisherAction".equals(intent.getAction())) {
                if (networkType != NetworkType.INTERNET) {
                    if (networkType == NetworkType.HOTSPOT) {
                        mSessionManager = new HotspotSessionManager(this, drawingId, SessionManager.ParticipantStatus.PUBLISHER);
                    } else if (networkType == NetworkType.NEARBY) {
                        mSessionManager = new NearbySessionManager(this, drawingId, SessionManager.ParticipantStatus.PUBLISHER);
                    } else if (networkType == NetworkType.WIFI_DIRECT) {
                        mSessionManager = new WifiDirectSessionManager(this, drawingId, SessionManager.ParticipantStatus.PUBLISHER);
                    }
                } else {
                    mSessionManager = new FirebaseSessionManager(this, drawingId, SessionManager.ParticipantStatus.PUBLISHER);
                }

                // All three settings are applied before createSession is called, and the display
                // metrics from getShareIntent are passed into it.
                mSessionManager.setOpenDrawing(intent.getBooleanExtra("openDrawing", false));
                String data = intent.getStringExtra("data");
                mSessionManager.setParticipantName(Preferences.USER_NAME.get(this, ""));
                mSessionManager.setGroupId(groupId);
                mSessionManager.createSession(data);
            } else if ("subscriberAction".equals(intent.getAction())) {
                if (networkType != NetworkType.INTERNET) {
                    if (networkType == NetworkType.NEARBY) {
                        mSessionManager = new NearbySessionManager(this, drawingId, SessionManager.ParticipantStatus.SUBSCRIBER);
                    } else if (networkType == NetworkType.WIFI_DIRECT) {
                        mSessionManager = new WifiDirectSessionManager(this, drawingId,
                                SessionManager.ParticipantStatus.SUBSCRIBER);
                    } else if (networkType == NetworkType.HOTSPOT) {
                        mSessionManager = new HotspotSessionManager(this, drawingId, SessionManager.ParticipantStatus.SUBSCRIBER);
                    }

                    // Local-network joins identify the peer by an EndpointData passed as a
                    // serializable extra rather than by a session code. If the extra is absent,
                    // null is passed on.
                    EndpointData endpointId = (EndpointData) intent.getSerializableExtra("endpointId");
                    mSessionManager.addParticipant(userName, endpointId);
                } else {
                    mSessionManager = new FirebaseSessionManager(this, drawingId, SessionManager.ParticipantStatus.SUBSCRIBER);
                    mSessionManager.setOpenDrawing(intent.getBooleanExtra("openDrawing", false));

                    String sessionCode = intent.getStringExtra("sessionCode");
                    String id = intent.getStringExtra("sessionId");
                    // A QR-provided id takes precedence and uses the Firebase-only single-argument
                    // join. Otherwise the participant joins with the stored user name and the
                    // typed session code.
                    if (!TextUtils.isEmpty(id)) {
                        ((FirebaseSessionManager) mSessionManager).addParticipant(id);
                    } else {
                        mSessionManager.addParticipant(userName, sessionCode);
                    }
                }
            }
        }

        // A killed service is not recreated with a null intent, so a session only starts from an
        // explicit start request.
        return START_NOT_STICKY;
    }

    /**
     * Each of these status getters returns false while no session manager exists.
     */
    public boolean isOpenDrawing() {
        return mSessionManager != null && mSessionManager.isOpenDrawing();
    }

    public boolean isPublishing() {
        return mSessionManager != null && mSessionManager.isPublishing();
    }

    public boolean isSubscribed() {
        return mSessionManager != null && mSessionManager.isSubscribing();
    }

    public boolean isOwner() {
        return mSessionManager != null && mSessionManager.isOwner();
    }

    public boolean isDrawingEnabled() {
        return mSessionManager != null && mSessionManager.isDrawingEnabled();
    }

    public boolean isUsingWifiConnection() {
        return (mSessionManager != null && mSessionManager instanceof WifiSessionManager);
    }

    /**
     * Does nothing unless the session runs over a Wi-Fi-based manager.
     */
    public void updateAllData() {
        if (mSessionManager instanceof WifiSessionManager) {
            ((WifiSessionManager) mSessionManager).updateData();
        }
    }

    public void connectGoogleApiClient() {
        if (mSessionManager instanceof NearbySessionManager) {
            ((NearbySessionManager) mSessionManager).connectGoogleApiClient();
        }
    }

    public boolean isBroadcastViaHotspot() {
        return mSessionManager instanceof HotspotSessionManager;
    }

    /**
     * True only for a hotspot session whose manager reports the hotspot as enabled.
     */
    public boolean isHotspotEnabledByApp() {
        return mSessionManager instanceof HotspotSessionManager &&
                ((HotspotSessionManager) mSessionManager).isHotspotEnabled();
    }

    public void setTurnOffHotspot(boolean shouldTurnOffHotspot) {
        if (mSessionManager instanceof HotspotSessionManager) {
            ((HotspotSessionManager) mSessionManager).setTurnOffHotspot(shouldTurnOffHotspot);
        }
    }

    public boolean isSessionCreated() {
        return mSessionManager != null && mSessionManager.isSessionCreated();
    }

    /**
     * Has no null guard and throws if called after stop or before a session starts.
     */
    public void enableDrawing(String participantId, boolean enable) {
        mSessionManager.enableDrawing(participantId, enable);
    }

    public boolean isSessionManagerAlive() {
        return mSessionManager != null;
    }

    public void updateSessionMode(boolean forceUpdateSessionOnDeviceInit) {
        mSessionManager.updateSessionMode(forceUpdateSessionOnDeviceInit);
    }

    public void startConference() {
        if (mSessionManager instanceof FirebaseSessionManager) {
            ((FirebaseSessionManager) mSessionManager).startConference();
        }
    }

    /**
     * Reports false for non-Firebase sessions and when no session exists.
     */
    public boolean isMute() {
        boolean isMute = false;

        if (mSessionManager instanceof FirebaseSessionManager) {
            isMute = ((FirebaseSessionManager) mSessionManager).isMute();
        }

        return isMute;
    }

    public void setMute(boolean shouldMuteMicrophone) {
        if (mSessionManager instanceof FirebaseSessionManager) {
            ((FirebaseSessionManager) mSessionManager).setMute(shouldMuteMicrophone);
        }
    }

    public void connectToConference() {
        if (mSessionManager instanceof FirebaseSessionManager) {
            ((FirebaseSessionManager) mSessionManager).connectToConference();
        }
    }

    public void endConference() {
        if (mSessionManager instanceof FirebaseSessionManager) {
            ((FirebaseSessionManager) mSessionManager).endConference();
        }
    }

    /**
     * The reference is cleared after stopping the manager, so later getter calls return defaults.
     * The pending delayed update is cancelled, with interruption, because its runnable
     * dereferences mSessionManager. stopSelf does not end the service while clients are still
     * bound.
     */
    public void stop(String message) {
        LogUtils.log(String.format("Stop msg: %s", message), BroadcastService.class);
        if (mSessionManager != null) {
            mSessionManager.stop(message);
            mSessionManager = null;
        }

        if (ParticipantColorManager.getInstance() != null) {
            ParticipantColorManager.getInstance().reset();
        }

        if (mUpdateTemporaryActionHandler != null) {
            mUpdateTemporaryActionHandler.cancel(true);
        }

        stopSelf();
    }

    /**
     * Returns 0 when there is no session, the same value a subscriber starts with.
     */
    public long getDrawingId() {
        long drawingId = 0L;
        if (mSessionManager != null) {
            drawingId = mSessionManager.getDrawingId();
        }

        return drawingId;
    }

    /**
     * Returns an empty string when no session exists.
     */
    public String getSessionCode() {
        String sessionCode = "";
        if (mSessionManager != null) {
            sessionCode = mSessionManager.getSessionCode();
        }

        return sessionCode;
    }

    /**
     * Only Firebase sessions expose an id, so every other transport yields an empty string.
     */
    public String getSessionId() {
        String sessionId = "";
        if (mSessionManager != null && mSessionManager instanceof FirebaseSessionManager) {
            sessionId = ((FirebaseSessionManager) mSessionManager).getId();
        }

        return sessionId;
    }

    public boolean isConferenceInProgress() {
        boolean workInProgress = false;

        if (mSessionManager != null && mSessionManager instanceof FirebaseSessionManager) {
            workInProgress = ((FirebaseSessionManager) mSessionManager).isConferenceInProgress();
        }

        return workInProgress;
    }

    /**
     * Throws if no session manager exists.
     */
    public String getParticipantId() {
        return mSessionManager.getParticipantId();
    }

    public boolean isConnecting() {
        boolean isOpening = false;
        if (mSessionManager != null) {
            isOpening = mSessionManager.isConnecting();
        }

        return isOpening;
    }

    /**
     * A consumer passed in before the session manager exists is dropped, so callers must set
     * consumers after the session starts.
     */
    public void setPagesConsumer(SessionManager.PagesConsumer consumer) {
        if (mSessionManager != null) {
            mSessionManager.setPagesConsumer(consumer);
        }
    }

    public void setTemporaryActionConsumer(SessionManager.TemporaryActionConsumer consumer) {
        if (mSessionManager != null) {
            mSessionManager.setTemporaryActionConsumer(consumer);
        }
    }

    public void setMessageNotificationConsumer(SessionManager.MessageNotificationConsumer consumer) {
        if (mSessionManager != null) {
            mSessionManager.setMessageNotificationConsumer(consumer);
        }
    }

    public void addAction(Action action) {
        mSessionManager.addAction(action);
    }

    public void addTemporaryAction(DrawingAction action) {
        mSessionManager.addTemporaryAction(action);
    }

    public void updateTemporaryAction(DrawingAction action) {
        mSessionManager.updateTemporaryAction(action);
    }

    /**
     * Throttles updates to at most one pending send. If no update is pending, it schedules one for
     * 200 ms later, and calls made while one is pending are ignored. The runnable sends the action
     * from the call that scheduled it. For example, calls at 0, 50 and 150 ms give one send at 200
     * ms, and a call at 250 ms schedules the next send for 450 ms. isDone becomes true once the
     * task has run or been cancelled.
     */
    public void updateTemporaryActionWithDelay(DrawingAction action) {
        if (mUpdateTemporaryActionHandler == null || mUpdateTemporaryActionHandler.isDone()) {
            mUpdateTemporaryActionHandler = mScheduledExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    mSessionManager.updateTemporaryAction(action);
                }
            }, 200, TimeUnit.MILLISECONDS);
        }
    }

    public void removeTemporaryAction(DrawingAction action) {
        // Only a DrawingActionPointDot cancels a pending delayed update. For other action types,
        // an update already scheduled still fires.
        if (mUpdateTemporaryActionHandler != null && action instanceof DrawingActionPointDot) {
            mUpdateTemporaryActionHandler.cancel(true);
        }

        if (mSessionManager != null) {
            mSessionManager.removeTemporaryAction(action);
        }
    }

    public void addPage(PageEntity page) {
        mSessionManager.addPage(page);
    }

    public void updatePageType(PageEntity page) {
        mSessionManager.updatePageType(page);
    }

    public void deletePage(int at) {
        mSessionManager.deletePage(at);
    }

    public void changeActivePage(int to) {
        mSessionManager.changeActivePage(to);
    }

    public void changePageOrders(List<Integer> moveIds) {
        mSessionManager.changePageOrders(moveIds);
    }

    /**
     * Sends a plain message through the pointer channel at coordinates (0, 0).
     */
    public void sendMessage(String msg) {
        sendPointerMessage(msg, 0, 0);
    }

    public void sendPointerMessage(String msg, int x, int y) {
        mSessionManager.sendPointerMessage(msg, x, y);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void rewriteAndLoadInitialData() {
        if (mSessionManager instanceof FirebaseSessionManager) {
            ((FirebaseSessionManager) mSessionManager).rewriteAndLoadInitialData();
        }
    }

    public void changeThumbnail(File thumbnailFile) {
        if (mSessionManager instanceof FirebaseSessionManager) {
            ((FirebaseSessionManager) mSessionManager).changeThumbnail(thumbnailFile);
        }
    }

    /**
     * Works only for callers in the same process; getService hands back the enclosing service so
     * callers can invoke its methods directly.
     */
    public class LocalBinder extends Binder {

        public BroadcastService getService() {
            return BroadcastService.this;
        }

    }

}
