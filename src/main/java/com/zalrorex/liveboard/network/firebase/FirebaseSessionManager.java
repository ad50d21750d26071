/*
 * Keeps a local drawing in sync with a shared session stored in Firebase Realtime Database under
 * "sessions_v3/<mId>", either as the owner who shares an existing drawing or as a participant who
 * joins by code or by session id. Joining first goes through REST calls on SessionClient. It then
 * runs a chain of one-shot reads (end time, own participant node, conference state, pages,
 * actions) before live listeners are attached and "done" is broadcast. Local edits are written as
 * order-keyed actions, temporary actions, page data and page orders, while the listener fields
 * apply remote changes to the local managers and notify the consumers. Images are uploaded to
 * storage before their meta action is sent, and stop detaches the listeners and either finishes
 * the session or marks this participant offline.
 */
package com.zalrorex.liveboard.network.firebase;

import android.Manifest;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.actions.Action;
import com.zalrorex.liveboard.actions.ActivePageAction;
import com.zalrorex.liveboard.actions.DrawingAction;
import com.zalrorex.liveboard.actions.DrawingActionImage;
import com.zalrorex.liveboard.actions.DrawingActionImageMeta;
import com.zalrorex.liveboard.actions.Temporary;
import com.zalrorex.liveboard.data.ImageData;
import com.zalrorex.liveboard.domain.Callback;
import com.zalrorex.liveboard.domain.data.MessageDto;
import com.zalrorex.liveboard.domain.data.PageDto;
import com.zalrorex.liveboard.domain.manager.ActionManager;
import com.zalrorex.liveboard.domain.manager.DrawingManager;
import com.zalrorex.liveboard.domain.manager.GroupContactManager;
import com.zalrorex.liveboard.domain.manager.PageManager;
import com.zalrorex.liveboard.network.AsyncCallback;
import com.zalrorex.liveboard.network.BroadcastService;
import com.zalrorex.liveboard.network.SessionManager;
import com.zalrorex.liveboard.network.conference.ConferenceManager;
import com.zalrorex.liveboard.network.data.ApiErrorV2;
import com.zalrorex.liveboard.network.data.InitialPagesData;
import com.zalrorex.liveboard.network.data.ParticipantData;
import com.zalrorex.liveboard.network.data.SessionData;
import com.zalrorex.liveboard.network.rest.client.SessionClient;
import com.zalrorex.liveboard.network.rest.client.StorageClient;
import com.zalrorex.liveboard.persistence.entity.DrawingEntity;
import com.zalrorex.liveboard.persistence.entity.PageEntity;
import com.zalrorex.liveboard.util.DisplayMetricUtils;
import com.zalrorex.liveboard.util.LogUtils;
import com.zalrorex.liveboard.util.PermissionUtils;
import com.zalrorex.liveboard.util.Preferences;
import com.zalrorex.liveboard.util.SerializationHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Fields used here but not declared, such as mDrawingId, mParticipantData, mActionManager,
 * mPageManager, mPagesConsumer, mConnecting and mIndividualModeEnabled, are inherited from
 * SessionManager. Several callbacks overwrite them, so their values depend on which connect path
 * ran last.
 */
public class FirebaseSessionManager extends SessionManager {

    /**
     * Server id of the session. getSessionReference builds every database path from it, so it must
     * be set before any read or write. startSession's success callback or joinSession sets it.
     */
    private String mId;
    /**
     * Session code. It is also the key under which mMessageManager groups and orders this
     * session's messages.
     */
    private String mCode;
    /**
     * Owner's participant id. It is compared with participant ids to flag the owner in the
     * participant list, and with the stored user id to decide ownership when joining.
     */
    private String mOwnerId;
    /**
     * Gson JSON of the display metrics built in joinSession. It is sent with the "done" broadcast
     * and kept so rewriteAndLoadInitialData can reuse it; stop clears it.
     */
    private String mSerializedDisplayMetrics;

    /**
     * Page number named by an ActivePageAction whose page is not stored locally yet, or -1 when
     * nothing is pending. applyPageSnapshot applies it once that page arrives, and a page removal
     * with this number cancels it.
     */
    private int mTempActivePageNumber = -1;

    /**
     * Set when another join of the same participant is detected. stop then skips its finish and
     * leave writes, and clears the flag so the next stop behaves normally.
     */
    private boolean mRewrite;
    /**
     * First lastJoinedTime the listener saw after this device wrote its own; 0 means none yet.
     * stop resets it to 0 so a later join starts a fresh baseline.
     */
    private long mLastJoinedTime;

    private boolean mConferenceInProgress;
    /**
     * Image actions whose upload is in progress, plus actions that reuse an image path already
     * queued. These wait here until updateImageQueue finds the action named by their target id.
     */
    private Deque<DrawingActionImage> mImageActionsToSend = new LinkedList<>();

    /**
     * Live listener on "actions". Added and changed children take the same path, so a slot that is
     * rewritten remotely is applied again rather than ignored.
     */
    private ChildEventListener mActionsEventListener = new ChildEventAdapter() {
        @Override
        public void onChildAdded(DataSnapshot snapshot, String prevKey) {
            applyDataSnapshot(snapshot);
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String prevKey) {
            applyDataSnapshot(snapshot);
        }

        private void applyDataSnapshot(DataSnapshot snapshot) {
            // Snapshots that ActionManager cannot turn into an action yield null and are dropped
            // without touching local state.
            Action action = ActionManager.makeActionFromSnapshot(snapshot);
            if (action == null) {
                return;
            }
            // Remote actions carry no local drawing id, so the id of the drawing this manager is
            // bound to is stamped on before storing.
            action.setDrawingId(mDrawingId);

            // The owner and everyone outside individual mode receive every action. In individual
            // mode a participant takes only actions with no receiver or actions addressed to its
            // own stored user id.
            if (isOwner()
                    || !mIndividualModeEnabled
                    || (action.getReceiverId() == null)
                    || (TextUtils.equals(action.getReceiverId(), Preferences.USER_ID.get(mBroadcastService, null)))) {
                // An image meta action that is not stored yet is applied as a new image. If it is
                // already stored with a different order, for example after sendAction moved it
                // from slot 7 to 9 on a collision, only the order is updated.
                if (action instanceof DrawingActionImageMeta) {
                    Action storedAction = mActionManager.getAction(action.getId());
                    if (storedAction == null) {
                        mActionManager.applyImageActionMeta((DrawingActionImageMeta) action);
                    } else if (!storedAction.getOrder().equals(action.getOrder())) {
                        storedAction.setOrder(action.getOrder());
                        mActionManager.updateAction(storedAction);
                    }
                } else if (action instanceof ActivePageAction) {
                    applyActivePageAction((ActivePageAction) action);
                } else {
                    mActionManager.insertAction(action);
                }
            }
        }

        // Skips the action if the page is already active; otherwise it stores the action. When the
        // page is not stored locally yet, the number is parked in mTempActivePageNumber and
        // applied later when the page snapshot arrives. When the page exists, any parked number is
        // cleared, the page becomes active, and the consumer receives the page's order, not its
        // number.
        private void applyActivePageAction(ActivePageAction action) {
            LogUtils.log(String.format(Locale.ENGLISH, "Trying to apply ActivePageAction. active page number = %d", action.getPageNumber()), FirebaseSessionManager.class);
            int pageNumber = action.getPageNumber();
            if (PageManager.getActivePageNumber(mDrawingId) == pageNumber) {
                return;
            }
            mActionManager.insertAction(action);
            if (mPageManager.getPage(mDrawingId, pageNumber) == null) {
                mTempActivePageNumber = pageNumber;
                LogUtils.log("ActivePageAction reserved.", FirebaseSessionManager.class);
            } else {
                mTempActivePageNumber = -1;
                mPageManager.resetActivePage(mDrawingId, pageNumber);
                if (mPagesConsumer != null) {
                    mPagesConsumer.onActivePageChanged(mPageManager.getActivePageOrder(mDrawingId));
                }
                LogUtils.log("ActivePageAction applied.", FirebaseSessionManager.class);
            }
        }
    };

    /**
     * Live listener on "temporaryActions". These are handed to the temporary-action consumer and
     * never stored through mActionManager, and snapshots that do not build a Temporary action are
     * ignored.
     */
    private ChildEventListener mTemporaryActionEventListener = new ChildEventAdapter() {
        @Override
        public void onChildAdded(DataSnapshot snapshot, String prevKey) {
            applyTemporaryAction(snapshot);
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String prevKey) {
            applyTemporaryAction(snapshot);
        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
            // The removed snapshot still holds the last value, so the action can be rebuilt to
            // tell the consumer which temporary action to drop.
            Action action = ActionManager.makeActionFromSnapshot(snapshot);
            if ((mTemporaryActionConsumer != null) && (action instanceof Temporary)) {
                mTemporaryActionConsumer.removeTemporaryAction((Temporary) action);
            }
        }

        private void applyTemporaryAction(DataSnapshot snapshot) {
            Action action = ActionManager.makeActionFromSnapshot(snapshot);
            if ((action instanceof Temporary) && mTemporaryActionConsumer != null) {
                mTemporaryActionConsumer.applyTemporaryAction((Temporary) action);
            }
        }

    };

    /**
     * Rebuilds the whole participant list on every change. A missing "online" value counts as
     * online, and an explicit false leaves the participant out of the list. The entry whose id
     * matches this participant replaces mParticipantData, so server-side changes to this
     * participant are picked up.
     */
    private ValueEventListener mParticipantsListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            List<ParticipantData> participantDataList = new ArrayList<>();
            for (DataSnapshot participantSnapshot: snapshot.getChildren()) {
                ParticipantData participantData = participantSnapshot.getValue(ParticipantData.class);
                // The id lives in the node key, not in the value, so it is copied in after
                // deserialising.
                participantData.setId(participantSnapshot.getKey());
                participantData.setOwner(TextUtils.equals(participantData.getId(), mOwnerId));
                if ((participantData.getOnline() == null) || participantData.getOnline()) {
                    participantDataList.add(participantData);
                }
                // Needs mParticipantData to be set. Both connect paths create the participant
                // before initListeners attaches this listener.
                if (mParticipantData.getId().equals(participantData.getId())) {
                    mParticipantData = participantData;
                }
            }

            // Removed participants are looked up only when a non-empty previous list is longer
            // than the new one. For example, 3 before and 2 now runs findRemovedParticipants and
            // removes each result by id.
            if ((mParticipantDataList != null) &&
                    (!mParticipantDataList.isEmpty()) &&
                    (mParticipantDataList.size() > participantDataList.size())) {
                List<ParticipantData> removedParticipants = findRemovedParticipants(participantDataList);
                for (ParticipantData removedParticipant: removedParticipants) {
                    removeParticipantById(removedParticipant.getId());
                }
            }

            mParticipantDataList = participantDataList;
            // The new list replaces the cached one before it is written to the local database, so
            // the next comparison runs against this snapshot.
            updateParticipantsInDB(participantDataList);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            mBroadcastService.stop("stopped");
        }
    };

    /**
     * Reacts once to a non-null end time. It detaches itself and marks the local drawing for this
     * session finished with that end time. It then tells the UI through "publisherAction" when
     * this device is the owner or the service is bound to the same session, runs stop for
     * non-owners, and stops the service.
     */
    private ValueEventListener mEndTimeEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            if (snapshot.getValue() != null) {
                Long endTime = snapshot.getValue(Long.class);
                LogUtils.log(String.format(Locale.ENGLISH, "End time received. serverId = %s, endTime = %d", mId, endTime), FirebaseSessionManager.class);
                DatabaseReference reference = getSessionReference().child("endTime");
                // Detached before the rest runs because stop detaches this listener only for the
                // "signed_out" reason.
                reference.removeEventListener(mEndTimeEventListener);
                DrawingEntity drawingEntity = mDrawingManager.getDrawingByServerId(mId);
                if (drawingEntity == null) {
                    return;
                }
                drawingEntity.setFinished(true);
                drawingEntity.setEndTime(endTime);
                DrawingManager.updateDrawing(drawingEntity);
                if (isOwner() || TextUtils.equals(mBroadcastService.getSessionId(), drawingEntity.getServerId())) {
                    sendLocalBroadcast("publisherAction", "stopped");
                }
                if (!isOwner()) {
                    stop("stopped");
                }
                mBroadcastService.stopSelf();
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Records the server start time on the local drawing once a value exists, then detaches
     * itself, so later changes to "startTime" are not applied.
     */
    private ValueEventListener mStartTimeEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            if (snapshot.getValue() != null) {
                Long startTime = snapshot.getValue(Long.class);
                LogUtils.log(String.format(Locale.ENGLISH, "Start time received. startTime = %d", startTime), FirebaseSessionManager.class);
                DrawingEntity drawingEntity = mDrawingManager.getDrawingByServerId(mId);
                if (drawingEntity != null) {
                    drawingEntity.setStartTime(startTime);
                    DrawingManager.updateDrawing(drawingEntity);
                }
                DatabaseReference reference = getSessionReference().child("startTime");
                reference.removeEventListener(mStartTimeEventListener);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Page data listener attached for both roles, but every callback returns early for the owner,
     * whose own writes are the source of these pages.
     */
    private ChildEventListener mPagesDataEventListener = new ChildEventAdapter() {
        @Override
        public void onChildAdded(DataSnapshot snapshot, String prevKey) {
            applyPageSnapshot(snapshot);
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String prevKey) {
            applyPageSnapshot(snapshot);
        }

        /**
         * ONLY FOR SUBS
         */
        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
            if (isOwner()) {
                return;
            }

            // Page keys are page numbers written as decimal strings by addPage, so the key parses
            // straight back to the number.
            int number = Integer.parseInt(snapshot.getKey());
            final PageEntity entity = mPageManager.getPage(mDrawingId, number);
            entity.setDeleted(true);

            // A parked active-page request for a page that has just been removed is dropped, so it
            // cannot fire if a page with that number arrives later.
            if (number == mTempActivePageNumber) {
                mTempActivePageNumber = -1;
            }

            LogUtils.log(String.format(Locale.ENGLISH, "Page has been deleted. number = %d", number), FirebaseSessionManager.class);
            mPageManager.markPageDeleted(mBroadcastService, mDrawingId, number);
            if (mPagesConsumer != null) {
                // The consumer identifies pages by display order, so the order of the local entity
                // is passed rather than the number.
                mPagesConsumer.onPageRemoved(entity.getOrder());
            }
        }

        // Merges one server page into local storage. A new page is inserted and reported as added.
        // An existing page keeps its local id, active flag and order, with the remaining fields
        // coming from the server.
        private void applyPageSnapshot(DataSnapshot snapshot) {
            if (isOwner() || (snapshot.getKey() == null)) {
                return;
            }

            int number = Integer.parseInt(snapshot.getKey());
            PageDto pageDto = snapshot.getValue(PageDto.class);
            if (pageDto == null) {
                return;
            }

            pageDto.setNumber(number);
            PageEntity entity = PageManager.makePageEntityFromDto(mDrawingId, pageDto);
            PageEntity existingPage = mPageManager.getPage(mDrawingId, number);
            if (existingPage == null) {
                mPageManager.insertPage(entity);
                LogUtils.log(String.format(Locale.ENGLISH, "Page added. number = %d", number), FirebaseSessionManager.class);
                if (mPagesConsumer != null) {
                    mPagesConsumer.onPageAdd(entity);
                }
            } else {
                entity.setId(existingPage.getId());
                entity.setActive(existingPage.getActive());
                entity.setOrder(existingPage.getOrder());
                mPageManager.updatePage(entity);
                LogUtils.log(String.format(Locale.ENGLISH, "Page updated. number = %d, isActive = %b, deleted = %b", number, entity.getActive(), entity.getDeleted()), FirebaseSessionManager.class);
                // A soft delete arrives as deleted = true on an update. onPageRemoved fires only
                // when the stored page was not already deleted, so repeated updates of a deleted
                // page notify once.
                if (entity.getDeleted()) {
                    mPageManager.markPageDeleted(mBroadcastService, mDrawingId, number);
                    if (!existingPage.getDeleted() && mPagesConsumer != null) {
                        mPagesConsumer.onPageRemoved(entity.getOrder());
                    }
                } else {
                    if (mPagesConsumer != null) {
                        mPagesConsumer.onPageUpdate(entity);
                    }
                }
            }

            // Completes a deferred ActivePageAction or the last active page found by
            // downloadActionsAndSetListener. Attaching this listener replays the existing pages as
            // onChildAdded, which is how that parked number gets applied on join.
            if (number == mTempActivePageNumber) {
                mTempActivePageNumber = -1;
                mPageManager.resetActivePage(mDrawingId, number);
                LogUtils.log("TempActivePageAction applied.", FirebaseSessionManager.class);
                if (mPagesConsumer != null) {
                    mPagesConsumer.onActivePageChanged(entity.getOrder());
                }
            }
        }
    };

    /**
     * Subscriber-only listener on "pages/orders". The stored list is read in child order and
     * applied to local pages before the consumer receives the same list.
     */
    private ValueEventListener mPagesOrderEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            List<Integer> pageOrders = new ArrayList<>();
            for (DataSnapshot child: snapshot.getChildren()) {
                pageOrders.add(child.getValue(Integer.class));
            }
            mPageManager.reorderPages(mDrawingId, pageOrders);
            if (mPagesConsumer != null) {
                mPagesConsumer.onChangeOrders(pageOrders);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Live message listener. Each new message gets the next local order, the latest stored order
     * for this code plus 1, and is stamped with the session code, drawing id and push key before
     * it is inserted and shown as a notification.
     */
    private ChildEventListener mMessagesEventListener = new ChildEventAdapter() {
        @Override
        public void onChildAdded(DataSnapshot snapshot, String s) {
            MessageDto messageDto = snapshot.getValue(MessageDto.class);
            messageDto.setOrder(mMessageManager.getLatestOrder(mCode) + 1);
            messageDto.setCode(mCode);
            messageDto.setDrawingId(mDrawingId);
            messageDto.setId(snapshot.getKey());
            // Falls back to the device clock when the server timestamp is absent from the value.
            if (messageDto.getCreatedTime() == null) {
                messageDto.setCreatedTime(System.currentTimeMillis());
            }
            mMessageManager.insertMessage(messageDto);
            if (mMessageNotificationConsumer!= null) {
                mMessageNotificationConsumer.showNotification(messageDto);
            }
        }
    };

    /**
     * Subscriber-only listener on this participant's "drawingEnabled" flag. The flag switches the
     * local status between PUBLISHER and SUBSCRIBER and broadcasts the matching event.
     */
    private ValueEventListener mEnableDrawingEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            // A missing flag is ignored, which also keeps the unboxing on the next line from
            // seeing null.
            if (snapshot.getValue() == null) {
                return;
            }

            boolean drawingEnabled = snapshot.getValue(Boolean.class);
            mParticipantData.setDrawingEnabled(drawingEnabled);
            mParticipantStatus = drawingEnabled? ParticipantStatus.PUBLISHER: ParticipantStatus.SUBSCRIBER;

            sendLocalBroadcast(drawingEnabled? "becomePublisher": "becomeSubscriber");
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            mBroadcastService.stop("stopped");
        }
    };

    /**
     * Subscriber-only listener on "individualModeEnabled". It broadcasts only on a transition, so
     * a value equal to the current mode just refreshes the field.
     */
    private ValueEventListener mIndividualModeListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            if (snapshot.getValue() != null) {
                Boolean individualModeEnabled = snapshot.getValue(Boolean.class);
                if (!mIndividualModeEnabled && individualModeEnabled) {
                    sendLocalBroadcast("individualSessionStarted");
                } else if (mIndividualModeEnabled && !individualModeEnabled) {
                    sendLocalBroadcast("individualSessionStopped");
                }
                mIndividualModeEnabled = individualModeEnabled;
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            mBroadcastService.stop("stopped");
        }
    };

    /**
     * Subscriber-only listener on "conferenceInProgress". When it becomes true, the call is placed
     * only if RECORD_AUDIO is granted, while the started broadcast is sent either way. When it
     * becomes false, the conference manager disconnects.
     */
    private ValueEventListener mConferenceListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            Boolean conferenceInProgress = snapshot.getValue(Boolean.class);
            if (conferenceInProgress == null) {
                return;
            }
            mConferenceInProgress = conferenceInProgress;
            if (mConferenceInProgress) {
                if (PermissionUtils.hasPermission(mBroadcastService, Manifest.permission.RECORD_AUDIO)) {
                    mConferenceManager.makeCall(mId);
                }
            } else {
                mConferenceManager.disconnect();
            }
            sendLocalBroadcast(mConferenceInProgress? "conferenceStarted" : "conferenceStopped");
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Listener on this participant's "lastJoinedTime", attached after this device wrote its own
     * server timestamp. The first value becomes the baseline. A later, larger value means the same
     * participant joined again elsewhere, so mRewrite is set and the service stops with
     * "overwrite_participant". For example, a baseline of 5000 followed by 7000 stops, while a
     * value not above the baseline replaces it.
     */
    private ValueEventListener mLastJoinedTimeListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            Long lastJoinedTime = snapshot.getValue(Long.class);
            if (lastJoinedTime != null) {
                if ((mLastJoinedTime != 0) && (mLastJoinedTime < lastJoinedTime)) {
                    mRewrite = true;
                    mBroadcastService.stop("overwrite_participant");
                } else {
                    mLastJoinedTime = lastJoinedTime;
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Database root; every session path is built from it through getSessionReference.
     */
    private DatabaseReference mDatabaseReference;
    private ConferenceManager mConferenceManager;
    private SessionClient mSessionClient;
    private StorageClient mStorageProvider;

    /**
     * Binds the manager to a local drawing and creates its conference, REST and storage clients.
     * No network work starts until createSession or addParticipant is called.
     */
    public FirebaseSessionManager(BroadcastService broadcastService, long drawingId, ParticipantStatus participantStatus) {
        super(broadcastService, drawingId, participantStatus);
        mDatabaseReference = FirebaseDatabase.getInstance().getReference();
        mConferenceManager = new ConferenceManager(mBroadcastService);
        mSessionClient = new SessionClient();
        mStorageProvider = new StorageClient();
    }

    /**
     * Owner entry point. Repeated calls while a connect is in progress are ignored. The session is
     * shared through the server id of the local drawing, and sessionName is not used here.
     */
    @Override
    public void createSession(String sessionName) {
        if (mConnecting) {
            return;
        }
        mConnecting = true;
        DrawingEntity drawingEntity = DrawingManager.getDrawing(mDrawingId);
        startSession(drawingEntity.getServerId());
    }

    /**
     * Joins by session code in two REST steps: getByCode resolves the session, then join registers
     * this user. Every failure branch clears mConnecting and stops the service with a reason.
     * Success binds a local drawing with applySessionData and continues in joinSession.
     */
    @Override
    public void addParticipant(String participantName, Object sessionCode) {
        if (!(sessionCode instanceof String)) {
            mBroadcastService.stop("failed");
            return;
        }

        LogUtils.log(String.format("Trying to find session. sessionCode = %s", sessionCode), FirebaseSessionManager.class);
        mParticipantName = participantName;

        mConnecting = true;
        sendLocalBroadcast("connecting");
        mSessionClient.getByCode((String) sessionCode, new AsyncCallback<Object>() {
            @Override
            public void success(Object result) {
                if (result == null) {
                    mConnecting = false;
                    mBroadcastService.stop("failed");
                    return;
                }

                if (result instanceof ApiErrorV2) {
                    // Error code "000001" is the case reported as "wrongCode"; every other API
                    // error is reported as "failed".
                    if (((ApiErrorV2) result).getCode().equals("000001")) {
                        mBroadcastService.stop("wrongCode");
                    } else {
                        mBroadcastService.stop("failed");
                    }
                    mConnecting = false;
                } else {
                    final String id = ((SessionData) result).getId();
                    LogUtils.log(String.format("Session found. id = %s", id), FirebaseSessionManager.class);
                    mSessionClient.join(id, new AsyncCallback<Object>() {
                        @Override
                        public void success(Object result) {
                            if ((result == null) || (result instanceof ApiErrorV2)) {
                                mConnecting = false;
                                mBroadcastService.stop("failed");
                            } else {
                                SessionData sessionData = (SessionData) result;
                                applySessionData(sessionData);
                                joinSession(sessionData);
                            }
                        }

                        @Override
                        public void failure(Throwable t) {
                            LogUtils.logException(t);
                            mConnecting = false;
                            mBroadcastService.stop("failed");
                        }
                    });
                }
            }

            @Override
            public void failure(Throwable t) {
                LogUtils.logException(t);
                mConnecting = false;
                mBroadcastService.stop("failed");
            }
        });
    }

    /**
     * Binds the session to a local drawing. A drawing already known by this server id is reused
     * and marked shared. Otherwise a new drawing is created from the session data, with the
     * session's display settings turned into local DisplayMetrics and stored as JSON. mDrawingId
     * switches to that drawing, so all later local writes go to it.
     */
    private void applySessionData(SessionData sessionData) {
        DrawingEntity drawingEntity = mDrawingManager.getDrawingByServerId(sessionData.getId());
        if (drawingEntity != null) {
            drawingEntity.setShared(true);
            DrawingManager.updateDrawing(drawingEntity);
            mDrawingId = drawingEntity.getId();
        } else {
            drawingEntity = SessionData.wrapToDrawing(sessionData);
            DisplayMetrics displayMetrics = DisplayMetricUtils.makeFromDisplaySettings(mBroadcastService, sessionData.getDisplayMetrics());
            drawingEntity.setSerializedDisplayMetrics(new Gson().toJson(displayMetrics));
            mDrawingId = mDrawingManager.insertDrawing(drawingEntity);
        }
    }

    /**
     * Joins by session id, using the stored user name. A session the server reports as finished
     * marks any local copy finished, broadcasts "timeout" and stops instead of joining.
     */
    public void addParticipant(final String sessionId) {
        LogUtils.log(String.format("Trying to add participant to session. sessionId = %s", sessionId), FirebaseSessionManager.class);
        mConnecting = true;
        mParticipantName = Preferences.USER_NAME.get(mBroadcastService, "");
        sendLocalBroadcast("connecting");
        mSessionClient.join(sessionId, new AsyncCallback<Object>() {
            @Override
            public void success(Object result) {
                if (result == null) {
                    mBroadcastService.stop("failed");
                    return;
                }
                if (result instanceof ApiErrorV2) {
                    mBroadcastService.stop("failed");
                } else {
                    SessionData sessionData = (SessionData) result;

                    if (sessionData.getFinished()) {
                        LogUtils.log(String.format("Session is finished sessionId = %s", sessionData.getId()), FirebaseSessionManager.class);
                        DrawingEntity drawingEntity = mDrawingManager.getDrawingByServerId(sessionData.getId());
                        if (drawingEntity != null) {
                            drawingEntity.setFinished(true);
                            DrawingManager.updateDrawing(drawingEntity);
                        }
                        sendLocalBroadcast("timeout");
                        mBroadcastService.stop("failed");
                        return;
                    }

                    applySessionData(sessionData);
                    joinSession(sessionData);
                }
            }

            @Override
            public void failure(Throwable t) {
                LogUtils.logException(t);
                mConnecting = false;
                mBroadcastService.stop("failed");
            }
        });
    }

    @Override
    public void changeActivePage(int pageNumber) {

    }

    /**
     * Writes the flag under the participant's node; that participant's mEnableDrawingEventListener
     * then switches its status.
     */
    @Override
    public void enableDrawing(String participantId, boolean enabled) {
        DatabaseReference reference = getSessionReference();
        reference.child("participants").child(participantId).child("drawingEnabled").setValue(enabled);
    }

    /**
     * Publishes the mode, then handles the switch from individual to shared mode. Every stored
     * action that has a receiver is deleted from the server by its order slot, so personal actions
     * do not remain in the shared action list.
     */
    @Override
    public void updateSessionMode(boolean individualModeEnabled) {
        getSessionReference().child("individualModeEnabled").setValue(individualModeEnabled);
        if (mIndividualModeEnabled && !individualModeEnabled) {
            List<Action> drawingActions = mActionManager.getActions(mDrawingId);
            for (Action action: drawingActions) {
                if (action.getReceiverId() != null) {
                    removeAction(action.getOrder());
                }
            }
        }
        mIndividualModeEnabled = individualModeEnabled;
    }

    @Override
    public String getSessionCode() {
        return mCode;
    }

    public String getId() {
        return mId;
    }

    public boolean isConferenceInProgress() {
        return mConferenceInProgress;
    }

    /**
     * The message text is the path, sent under this participant's id and name. participantId and
     * index are not written. push() creates a time-ordered key, which
     * downloadMessagesAndSetListener relies on when it resumes after the last key, and createdTime
     * is filled in by the server.
     */
    @Override
    public void sendPointerMessage(String path, int participantId, int index) {
        MessageDto messageDto = new MessageDto();
        messageDto.setText(path);
        messageDto.setSenderId(mParticipantData.getId());
        messageDto.setSender(mParticipantData.getName());
        HashMap<String, Object> data = SerializationHelper.getInstance().convertMessageToMap(messageDto);
        data.put("createdTime", ServerValue.TIMESTAMP);
        getSessionReference().child("messages").push().setValue(data);
    }

    /**
     * Image actions go through the upload path first, because the server receives a meta action
     * carrying the image URL rather than the local file.
     */
    @Override
    public void addAction(Action action) {
        if (action instanceof DrawingActionImage) {
            sendImageAction(action.getId());
        } else {
            sendAction(action);
        }
    }

    /**
     * Temporary actions are keyed by action id. The onDisconnect hook deletes the item on the
     * server if this client drops before removeTemporaryAction runs.
     */
    @Override
    public void addTemporaryAction(DrawingAction action) {
        DatabaseReference temporaryActions = getSessionReference().child("temporaryActions");
        DatabaseReference item = temporaryActions.child(action.getId());
        item.setValue(makeDataFromAction(action));
        item.onDisconnect().setValue(null);
    }

    /**
     * Overwrites the item in place; the onDisconnect cleanup registered in addTemporaryAction
     * still applies.
     */
    @Override
    public void updateTemporaryAction(DrawingAction action) {
        getSessionReference().child("temporaryActions").child(action.getId()).setValue(makeDataFromAction(action));
    }

    /**
     * Deletes the item and cancels the pending onDisconnect operations at that location, since the
     * cleanup is no longer needed.
     */
    @Override
    public void removeTemporaryAction(DrawingAction action) {
        DatabaseReference temporaryActions = getSessionReference().child("temporaryActions");
        DatabaseReference item = temporaryActions.child(action.getId());
        item.setValue(null);
        item.onDisconnect().cancel();
    }

    /**
     * Actions are stored under their order as the key, so clearing that slot deletes the action
     * for every participant.
     */
    private void removeAction(int order) {
        getSessionReference().child("actions").child(String.valueOf(order)).setValue(null);
    }

    /**
     * Claims the slot named by the action's order with a transaction, so two clients sending the
     * same order cannot overwrite each other. The server fills createdTime.
     */
    private void sendAction(final Action action) {
        final DatabaseReference currentActionRef = getSessionReference().child("actions").child(String.valueOf(action.getOrder()));
        final HashMap<String, Object> data = makeDataFromAction(action);
        data.put("createdTime", ServerValue.TIMESTAMP);
        currentActionRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // An empty slot is claimed with the prepared data; an occupied one aborts, which
                // onComplete reports as not committed.
                if (mutableData.getValue() == null) {
                    mutableData.setValue(data);
                    return Transaction.success(mutableData);
                } else {
                    return Transaction.abort();
                }
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                // When the write did not commit because the slot was taken, the action's own order
                // is raised by one and the claim is retried. This repeats until a free slot is
                // found, so the caller's
                // action may end up with a higher order than it started with. For example, if
                // orders 7 and 8 are taken, an action sent as 7 is stored as 9.
                if ((databaseError == null) && !b) {
                    action.setOrder(action.getOrder() + 1);
                    sendAction(action);
                }
            }
        });
    }

    /**
     * Requests upload credentials for the session, then uploads the local image file to the
     * returned URL. Soft failures (null result, API error shown as a toast, or an unexpected type)
     * reach the callback as success(null). A successful upload passes the ImageData and transport
     * errors go to failure.
     */
    private void uploadImageAction(final DrawingActionImage actionImage, final AsyncCallback<Object> callback) {
        mSessionClient.getImageCredentials(mId, new AsyncCallback<Object>() {
            @Override
            public void success(Object result) {
                if (result == null) {
                    callback.success(null);
                    return;
                }
                if (result instanceof ApiErrorV2) {
                    ApiErrorV2 errorV2 = (ApiErrorV2) result;
                    Toast.makeText(mBroadcastService, errorV2.getMessage(), Toast.LENGTH_SHORT).show();
                    callback.success(null);
                    return;
                }
                if (!(result instanceof ImageData)) {
                    callback.success(null);
                    return;
                }
                final ImageData imageData = (ImageData) result;
                mStorageProvider.uploadImage(imageData.getUrl(), new File(actionImage.getImagePath()), new AsyncCallback<Object>() {
                    @Override
                    public void success(Object result) {
                        // A null upload result is also turned into success(null), so callers test
                        // for ImageData rather than for non-null.
                        callback.success(result != null? imageData: null);
                    }

                    @Override
                    public void failure(Throwable t) {
                        callback.failure(t);
                    }
                });
            }

            @Override
            public void failure(Throwable t) {
                callback.failure(t);
            }
        });
    }

    /**
     * Sends an image action that already has a URL straight as meta. An action with a target id
     * whose image path matches one already queued is parked without uploading; updateImageQueue
     * sends it later with the target's URL. Any other action is queued and uploaded.
     */
    private void sendImageAction(String actionId) {
        final DrawingActionImage actionImage = (DrawingActionImage) mActionManager.getAction(actionId);
        if (actionImage.getImageUrl() != null) {
            sendAction(actionImage.convertToMeta());
            return;
        }

        if (actionImage.getTargetId() != null) {
            for (DrawingActionImage action: mImageActionsToSend) {
                if (TextUtils.equals(action.getImagePath(), actionImage.getImagePath())) {
                    mImageActionsToSend.add(actionImage);
                    return;
                }
            }
        }

        mImageActionsToSend.add(actionImage);

        uploadImageAction(actionImage, new AsyncCallback<Object>() {
            @Override
            public void success(Object result) {
                if (result instanceof ImageData) {
                    String imageUrl = ((ImageData) result).getUrl();
                    // delete signature
                    imageUrl = imageUrl.split("\\?")[0];
                    actionImage.setImageUrl(imageUrl);
                    mActionManager.updateAction(actionImage);

                    // Only the meta form, which carries the URL instead of the file path, is
                    // written to the server.
                    DrawingActionImageMeta imageMeta = actionImage.convertToMeta();
                    sendAction(imageMeta);

                    updateImageQueue(actionImage);
                } else {
                    Toast.makeText(mBroadcastService, R.string.upload_image_error, Toast.LENGTH_LONG).show();
                }
                mImageActionsToSend.remove(actionImage);
                updateImageQueue(actionImage);
            }

            @Override
            public void failure(Throwable t) {
                mImageActionsToSend.remove(actionImage);
                updateImageQueue(actionImage);
                Toast.makeText(mBroadcastService, R.string.upload_image_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Releases parked actions whose target id equals the id of the finished action. When that
     * action now has a URL, each dependent takes it, is saved and is sent as meta. Dependents are
     * removed from the queue in both cases, so those of a failed upload are dropped without being
     * sent.
     */
    private void updateImageQueue(DrawingActionImage actionImage) {
        Iterator<DrawingActionImage> iterator = mImageActionsToSend.iterator();
        while (iterator.hasNext()) {
            DrawingActionImage action = iterator.next();
            if (TextUtils.equals(actionImage.getId(), action.getTargetId())) {
                if (actionImage.getImageUrl() != null) {
                    action.setImageUrl(actionImage.getImageUrl());
                    mActionManager.updateAction(action);
                    sendAction(action.convertToMeta());
                }
                iterator.remove();
            }
        }
    }

    /**
     * Pages are stored under their number as the key, which mPagesDataEventListener parses back on
     * subscribers.
     */
    @Override
    public void addPage(PageEntity pageEntity) {
        PageDto pageDto = PageDto.makePageDtoFromEntity(pageEntity);
        getSessionReference().child("pages").child("data").child(String.valueOf(pageEntity.getNumber())).setValue(pageDto);
    }

    /**
     * Writes only the backgroundType child, so the other fields of the page are left as they are.
     */
    @Override
    public void updatePageType(final PageEntity pageEntity) {
        getSessionReference().child("pages").child("data").child(String.valueOf(pageEntity.getNumber())).child("backgroundType").setValue(pageEntity.getBackgroundType());
    }

    /**
     * Deletion is a soft flag. Subscribers see it as a page change and applyPageSnapshot marks the
     * page deleted there.
     */
    @Override
    public void deletePage(int pageNumber) {
        getSessionReference().child("pages").child("data").child(String.valueOf(pageNumber)).child("deleted").setValue(true);
    }

    /**
     * Replaces the whole stored order list; subscribers receive it through
     * mPagesOrderEventListener.
     */
    @Override
    public void changePageOrders(List<Integer> orders) {
        getSessionReference().child("pages").child("orders").setValue(orders);
    }

    /**
     * Sets the local flag and places the call; this method does not write "conferenceInProgress"
     * to the database.
     */
    public void startConference() {
        mConferenceInProgress = true;
        mConferenceManager.makeCall(mId);
    }

    public boolean isMute() {
        return mConferenceManager.isMute();
    }

    public void setMute(boolean mute) {
        mConferenceManager.setMute(mute);
    }

    /**
     * Places the call without touching mConferenceInProgress.
     */
    public void connectToConference() {
        mConferenceManager.makeCall(mId);
    }

    public void endConference() {
        mConferenceInProgress = false;
        mConferenceManager.disconnect();
    }

    /**
     * Tears down the connection after the base class stops. With no participant created, no
     * listeners were attached, so it returns early. Otherwise it detaches the listeners that
     * initListeners, the action and message downloads and sendLastJoinedTimeAndSetListener
     * attached. The endTime listener is detached here only for "signed_out".
     */
    @Override
    public void stop(String reason) {
        super.stop(reason);

        mSerializedDisplayMetrics = null;

        mLastJoinedTime = 0;
        if (mParticipantData == null) {
            return;
        }

        DatabaseReference reference = getSessionReference();
        reference.child("participants").removeEventListener(mParticipantsListener);
        reference.child("messages").removeEventListener(mMessagesEventListener);
        reference.child("actions").removeEventListener(mActionsEventListener);
        reference.child("temporaryActions").removeEventListener(mTemporaryActionEventListener);
        reference.child("pages").child("data").removeEventListener(mPagesDataEventListener);
        reference.child("participants").child(mParticipantData.getId()).child("lastJoinedTime").removeEventListener(mLastJoinedTimeListener);

        if ("signed_out".equals(reason)) {
            reference.child("endTime").removeEventListener(mEndTimeEventListener);
        }

        // These four listeners are attached for non-owners only in initListeners, so they are
        // detached under the same condition.
        if (!isOwner()) {
            reference.child("pages").child("orders").removeEventListener(mPagesOrderEventListener);
            reference.child("individualModeEnabled").removeEventListener(mIndividualModeListener);
            reference.child("conferenceInProgress").removeEventListener(mConferenceListener);
            reference.child("participants").child(mParticipantData.getId()).child("drawingEnabled").removeEventListener(mEnableDrawingEventListener);
        }

        if (mConferenceManager != null) {
            mConferenceManager.disconnect();
        }

        // After another join of the same participant, the newer record must not be marked offline
        // or the session finished, so the server writes below are skipped.
        if (mRewrite) {
            LogUtils.log("Participant rewrite", FirebaseSessionManager.class);
            mRewrite = false;
            return;
        }

        // An owner that stops for any reason other than "disconnectFromSession" finishes the whole
        // session through REST. Everyone else marks their own participant offline and stamps
        // leftTime with the server time.
        if (mParticipantData.isOwner() && !TextUtils.equals(reason, "disconnectFromSession")) {
            LogUtils.log("Session stopped", FirebaseSessionManager.class);
            mSessionClient.finish(mId, new AsyncCallback<Object>() {
                @Override
                public void success(Object result) {

                }

                @Override
                public void failure(Throwable t) {

                }
            });
        } else {
            LogUtils.log("Session left", FirebaseSessionManager.class);
            final DatabaseReference participants = reference.child("participants");
            DatabaseReference participant = participants.child(mParticipantData.getId());
            participant.child("online").setValue(false);
            participant.child("leftTime").setValue(ServerValue.TIMESTAMP);
        }
    }

    /**
     * Owner connect path. The share call returns the session ids. The owner's participant record
     * is then written with joinedTime and lastJoinedTime, the locally loaded actions and the live
     * action listener are set up, and the shared listeners and messages follow. The status becomes
     * PUBLISHER and "done" is broadcast. Any other result cancels with "failed".
     */
    private void startSession(final String sessionId) {
        mConnecting = true;

        sendLocalBroadcast("connecting");
        LogUtils.log(String.format("Trying to share session. sessionId = %s", sessionId), FirebaseSessionManager.class);

        mSessionClient.share(sessionId, new AsyncCallback<Object>() {
            @Override
            public void success(Object result) {
                if (result instanceof SessionData) {
                    final SessionData sessionData = (SessionData) result;

                    mId = sessionData.getId();
                    mCode = sessionData.getCode();
                    mOwnerId = sessionData.getOwnerId();
                    mDrawingManager.updateDrawingShared(mDrawingId, true);
                    createParticipant(mParticipantName, true);

                    DatabaseReference reference = getSessionReference();
                    DatabaseReference participantRef = reference.child("participants").child(mParticipantData.getId());
                    participantRef.setValue(mParticipantData);
                    participantRef.child("joinedTime").setValue(ServerValue.TIMESTAMP);
                    sendLastJoinedTimeAndSetListener();

                    loadInitialActions();
                    // With orderByKey, keys that parse as integers sort numerically, so starting
                    // at the count of loaded actions listens from that order on. For example, 12
                    // loaded actions means orders 12 and up are received.
                    getSessionReference().child("actions").orderByKey().startAt(String.valueOf(mActions.size())).addChildEventListener(mActionsEventListener);

                    initListeners(true);

                    downloadMessagesAndSetListener();
                    mParticipantStatus = ParticipantStatus.PUBLISHER;

                    mSessionCreated = true;

                    mConnecting = false;
                    sendLocalBroadcast("done");
                    LogUtils.log(String.format("Session has been shared. sessionId = %s", sessionId), FirebaseSessionManager.class);
                    return;
                }
                if (result instanceof ApiErrorV2) {
                    String errorMsg = ((ApiErrorV2) result).getMessage();
                    LogUtils.log(String.format("Share session failed. msg = %s", errorMsg), FirebaseSessionManager.class);
                    Toast.makeText(mBroadcastService, errorMsg, Toast.LENGTH_SHORT).show();
                }
                cancelBroadcast("failed");
            }

            @Override
            public void failure(Throwable t) {
                LogUtils.logException(t);
                cancelBroadcast("failed");
            }
        });
    }

    /**
     * Gets thumbnail credentials, uploads the file, and reports the URL without its query string
     * to the server. Failures at any step are ignored, apart from an API error message shown as a
     * toast.
     */
    public void changeThumbnail(final File thumbnail) {
        mSessionClient.getThumbnailCredentials(mId, new AsyncCallback<Object>() {
            @Override
            public void success(Object result) {
                if (result == null) {
                    return;
                }
                if (result instanceof ApiErrorV2) {
                    ApiErrorV2 errorV2 = (ApiErrorV2) result;
                    Toast.makeText(mBroadcastService, errorV2.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!(result instanceof ImageData)) {
                    return;
                }
                final ImageData imageData = (ImageData) result;
                mStorageProvider.uploadImage(imageData.getUrl(), thumbnail, new AsyncCallback<Object>() {
                    @Override
                    public void success(Object result) {
                        if (result != null) {
                            String url = imageData.getUrl();
                            // delete signature
                            url = url.split("\\?")[0];
                            mSessionClient.changeThumbnailUrl(mId, url, null);
                        }
                    }

                    @Override
                    public void failure(Throwable t) {

                    }
                });

            }

            @Override
            public void failure(Throwable t) {

            }
        });
    }

    /**
     * Serialises the action to a plain map so that fields such as createdTime can be added before
     * writing.
     */
    private HashMap makeDataFromAction(Action action) {
        return SerializationHelper.getInstance().convertActionToMap(action);
    }

    /**
     * Builds this device's participant record from stored preferences. The id is the stored user
     * id. The device id is the Firebase instance id that joinSession compares to detect another
     * device, and the same id is saved as SENDER_ID.
     */
    private void createParticipant(String participantName, boolean owner) {
        mParticipantData = new ParticipantData();
        mParticipantData.setOwner(owner);
        mParticipantData.setName(participantName);
        mParticipantData.setProfileImageUrl(Preferences.USER_IMAGE_URL.get(mBroadcastService, null));
        mParticipantData.setId(Preferences.USER_ID.get(mBroadcastService.getApplicationContext(), null));
        mParticipantData.setOnline(true);
        mParticipantData.setDeviceId(FirebaseInstanceId.getInstance().getId());
        Preferences.SENDER_ID.set(mBroadcastService.getApplicationContext(), mParticipantData.getId());
    }

    /**
     * Reruns the initial load with rewriteParticipant true, so only name and online are written to
     * the existing participant node. It reuses the metrics stored by the last joinSession.
     */
    public void rewriteAndLoadInitialData() {
        loadInitialDataAndDeployConnections(mSerializedDisplayMetrics, true);
    }

    /**
     * Runs the join chain in sequence: conference state, then pages, then actions with their live
     * listener, then this participant's node. After the participant writes it sets up
     * lastJoinedTime, messages and the remaining listeners, then broadcasts "done" with the
     * metrics. The participant must exist before initListeners, which reads its id.
     */
    private void loadInitialDataAndDeployConnections(final String serializedDisplayMetrics, final boolean rewriteParticipant) {
        final DatabaseReference sessionRef = getSessionReference();

        LogUtils.log("Starting to download initial data.\nTrying to download conference state", FirebaseSessionManager.class);

        sessionRef.child("conferenceInProgress").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Boolean conferenceInProgress = dataSnapshot.getValue(Boolean.class);
                mConferenceInProgress = (conferenceInProgress != null) && conferenceInProgress;
                LogUtils.log(String.format("Is conference in progress = %b", mConferenceInProgress), FirebaseSessionManager.class);

                downloadPages(new Callback() {
                    @Override
                    public void onSuccess() {
                        downloadActionsAndSetListener(new Callback() {
                            @Override
                            public void onSuccess() {
                                // Ownership is decided by comparing the stored user id with the
                                // session's owner id.
                                final boolean owner = TextUtils.equals(mOwnerId, Preferences.USER_ID.get(mBroadcastService, null));
                                mParticipantStatus = owner? ParticipantStatus.PUBLISHER: ParticipantStatus.SUBSCRIBER;
                                createParticipant(mParticipantName, owner);

                                final DatabaseReference participantReference = getSessionReference().child("participants").child(mParticipantData.getId());
                                participantReference.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // A returning subscriber gets back the drawingEnabled flag
                                        // stored on the server, so its status is right before the
                                        // flag listener attaches.
                                        if (!owner) {
                                            Boolean drawingEnabled = dataSnapshot.child("drawingEnabled").getValue(Boolean.class);
                                            if (drawingEnabled != null) {
                                                mParticipantData.setDrawingEnabled(drawingEnabled);
                                                mParticipantStatus = drawingEnabled? ParticipantStatus.PUBLISHER: ParticipantStatus.SUBSCRIBER;
                                            }
                                        }

                                        // A fresh join replaces the whole node and stamps
                                        // joinedTime. A rewrite updates only name and online,
                                        // keeping other stored fields such as drawingEnabled and
                                        // joinedTime.
                                        if (!rewriteParticipant) {
                                            participantReference.setValue(mParticipantData);
                                            participantReference.child("joinedTime").setValue(ServerValue.TIMESTAMP);
                                        } else {
                                            participantReference.child("name").setValue(mParticipantData.getName());
                                            participantReference.child("online").setValue(true);
                                        }
                                        sendLastJoinedTimeAndSetListener();

                                        downloadMessagesAndSetListener();
                                        initListeners(owner);

                                        mSessionCreated = true;

                                        mConnecting = false;
                                        sendMetricsLocalBroadcast("done", serializedDisplayMetrics);
                                        LogUtils.log("Downloading initial data finished", FirebaseSessionManager.class);
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        LogUtils.logException(databaseError.toException());
                                        cancelBroadcast("failed");
                                    }
                                });

                            }

                            @Override
                            public void onFailure() {
                                cancelBroadcast("failed");
                            }
                        });
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                LogUtils.logException(databaseError.toException());
                cancelBroadcast("failed");
            }
        });
    }

    /**
     * Downloads stored actions through mActionManager. On success the last active page number
     * found among them is parked in mTempActivePageNumber, and the live listener starts one past
     * the highest stored order. For example, a max order of 40 listens from key "41".
     */
    private void downloadActionsAndSetListener(final Callback callback) {
        LogUtils.log("Trying to download session actions", FirebaseSessionManager.class);
        mActionManager.downloadDrawingActions(mDrawingId, getSessionReference(), new Callback() {
            @Override
            public void onSuccess() {
                mTempActivePageNumber = mActionManager.getLastActivePageNumber(mDrawingId);
                getSessionReference().child("actions").orderByKey().startAt(String.valueOf(mActionManager.getMaxOrder(mDrawingId) + 1)).addChildEventListener(mActionsEventListener);
                callback.onSuccess();
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
        });
    }
    
    /**
     * One-shot read of "pages". Missing page data stops the service with "doesNotInitialized", and
     * no convertible pages cancels with "hasNoPages". Pages that already exist locally keep their
     * local id and active flag and take the other fields from the server; new pages are inserted.
     */
    private void downloadPages(final Callback callback) {
        LogUtils.log("Trying to download pages", FirebaseSessionManager.class);
        getSessionReference().child("pages").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                LogUtils.log(String.format(Locale.ENGLISH, "Pages downloaded: count = %d", snapshot.getChildrenCount()), FirebaseSessionManager.class);
                InitialPagesData data = PageManager.wrapPagesSnapshotToData(snapshot);
                if (data.getData() == null) {
                    mBroadcastService.stop("doesNotInitialized");
                    return;
                }
                List<PageEntity> pages = InitialPagesData.makePagesFromData(data, mDrawingId);
                int count = (pages != null)? pages.size(): 0;
                LogUtils.log(String.format(Locale.ENGLISH, "Pages have been converted: count = %d", count), FirebaseSessionManager.class);
                if ((pages == null) || (pages.isEmpty())) {
                    cancelBroadcast("hasNoPages");
                    return;
                }
                for (PageEntity page: pages) {
                    PageEntity existingPage = mPageManager.getPage(mDrawingId, page.getNumber());
                    if (existingPage != null) {
                        page.setId(existingPage.getId());
                        page.setActive(existingPage.getActive());
                        mPageManager.updatePage(page);
                    } else {
                        mPageManager.insertPage(page);
                    }
                }
                callback.onSuccess();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                LogUtils.logException(databaseError.toException());
                cancelBroadcast("failed");
            }
        });
    }
    
    /**
     * Bulk-loads existing messages with consecutive local orders, then listens for new ones. For
     * example, with latest order 5 and three messages, they get orders 6, 7 and 8.
     */
    private void downloadMessagesAndSetListener() {
        LogUtils.log("Trying to download session messages", FirebaseSessionManager.class);
        getSessionReference().child("messages").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                LogUtils.log(String.format(Locale.ENGLISH, "Messages downloaded: count = %d", snapshot.getChildrenCount()), FirebaseSessionManager.class);
                String lastMessageId = null;
                List<MessageDto> messages = new ArrayList<>();
                for (DataSnapshot messageSnapshot: snapshot.getChildren()) {
                    MessageDto messageDto = messageSnapshot.getValue(MessageDto.class);
                    messageDto.setOrder(mMessageManager.getLatestOrder(mCode) + 1 + messages.size());
                    messageDto.setCode(mCode);
                    messageDto.setId(messageSnapshot.getKey());
                    messageDto.setDrawingId(mDrawingId);
                    if (messageDto.getCreatedTime() == null) {
                        messageDto.setCreatedTime(System.currentTimeMillis());
                    }
                    messages.add(messageDto);
                    lastMessageId = messageSnapshot.getKey();
                }
                if (!messages.isEmpty()) {
                    mMessageManager.bulkInsertMessageDto(messages);
                }
                if (lastMessageId == null) {
                    snapshot.getRef().addChildEventListener(mMessagesEventListener);
                } else {
                    // Appending a character makes the start bound sort just after the last loaded
                    // key, so that message is not delivered again while later push keys still are.
                    // With no messages the listener covers the whole node.
                    snapshot.getRef().orderByKey().startAt(lastMessageId + "_").addChildEventListener(mMessagesEventListener);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                LogUtils.logException(databaseError.toException());
                cancelBroadcast("failed");
            }
        });
    }

    /**
     * Attaches the long-lived listeners. The page order, drawingEnabled, individual mode and
     * conference listeners are attached for non-owners only; the rest are attached for everyone.
     * Value and child listeners first deliver the data already stored, which is how parked active
     * pages and the end time get applied on join.
     */
    private void initListeners(boolean owner) {
        final DatabaseReference reference = getSessionReference();
        if (!owner) {
            reference.child("pages").child("orders").addValueEventListener(mPagesOrderEventListener);
            reference.child("participants").child(mParticipantData.getId()).child("drawingEnabled").addValueEventListener(mEnableDrawingEventListener);
            reference.child("individualModeEnabled").addValueEventListener(mIndividualModeListener);
            reference.child("conferenceInProgress").addValueEventListener(mConferenceListener);
        }

        reference.child("pages").child("data").addChildEventListener(mPagesDataEventListener);
        reference.child("temporaryActions").addChildEventListener(mTemporaryActionEventListener);
        reference.child("participants").addValueEventListener(mParticipantsListener);
        reference.child("endTime").addValueEventListener(mEndTimeEventListener);
        reference.child("startTime").addValueEventListener(mStartTimeEventListener);
    }

    /**
     * Clears the connecting flag before stopping, so a later connect attempt is not blocked by the
     * mConnecting guard in createSession.
     */
    private void cancelBroadcast(String reason) {
        mConnecting = false;
        mBroadcastService.stop(reason);
    }

    /**
     * Writes a server timestamp and attaches the listener only after the write completes. The
     * first value seen is then this device's own join, which becomes the baseline for spotting a
     * later join.
     */
    private void sendLastJoinedTimeAndSetListener() {
        final DatabaseReference reference = getSessionReference().child("participants").child(mParticipantData.getId()).child("lastJoinedTime");
        reference.setValue(ServerValue.TIMESTAMP).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                reference.addValueEventListener(mLastJoinedTimeListener);
            }
        });
    }

    /**
     * Stores the session fields and display metrics, then checks two things before loading. An
     * existing end time stops with "wrongCode". A participant record for this user that is online
     * from another device id, or has no online value at all, broadcasts
     * "connected_with_another_device" and stops the chain. Otherwise the initial load runs as a
     * fresh join.
     */
    private void joinSession(SessionData sessionData) {
        LogUtils.log(String.format("Trying to join session. sessionId = %s", sessionData.getId()), FirebaseSessionManager.class);
        // Contact sync is started with a null callback, so its outcome does not affect the join.
        new GroupContactManager(mBroadcastService).sync(null);
        mId = sessionData.getId();
        mCode = sessionData.getCode();
        mGroupId = sessionData.getGroupId();
        mOwnerId = sessionData.getOwnerId();
        DisplayMetrics displayMetrics = DisplayMetricUtils.makeFromDisplaySettings(mBroadcastService, sessionData.getDisplayMetrics());
        mSerializedDisplayMetrics = new Gson().toJson(displayMetrics);

        getSessionReference().child("endTime").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot endTimeSnapshot) {
                if (endTimeSnapshot.getValue() != null) {
                    LogUtils.log(String.format("Failed to join: Session with code %s already stopped", mCode), FirebaseSessionManager.class);
                    mBroadcastService.stop("wrongCode");
                    return;
                }
                getSessionReference().child("participants").child(Preferences.USER_ID.get(mBroadcastService, "")).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() != null) {
                            ParticipantData participantData = dataSnapshot.getValue(ParticipantData.class);
                            if ((participantData != null) &&
                                    ((participantData.getOnline() == null) ||
                                            (participantData.getOnline() && !TextUtils.equals(FirebaseInstanceId.getInstance().getId(), participantData.getDeviceId())))) {
                                sendLocalBroadcast("connected_with_another_device");
                                return;
                            }
                        }
                        loadInitialDataAndDeployConnections(mSerializedDisplayMetrics, false);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        LogUtils.logException(databaseError.toException());
                        mConnecting = false;
                        mBroadcastService.stop("failed");
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                LogUtils.logException(databaseError.toException());
                mConnecting = false;
                mBroadcastService.stop("failed");
            }
        });
    }

    /**
     * Root of this session's data. Every read and write in this class goes through it, so mId must
     * already be set.
     */
    private DatabaseReference getSessionReference() {
        return mDatabaseReference.child("sessions_v3").child(mId);
    }

    /**
     * No-op ChildEventListener so the listener fields override only the callbacks they need.
     * onCancelled is ignored for every child listener built from it.
     */
    private static class ChildEventAdapter implements ChildEventListener {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
    }
}
