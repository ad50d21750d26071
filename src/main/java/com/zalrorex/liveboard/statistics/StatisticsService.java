/*
 * Android service, both bound and started, that turns app events into calls on a
 * StatisticsManager. It tracks whether a usage session is open, whether the user is broadcasting
 * or has joined a group session, and that group session's code. A session closes after ten minutes
 * without drawn actions through a single-thread scheduler. While a group session is active the
 * timer is off, and it starts again when the group session ends. Every tracking method first
 * checks shouldTrack.
 */
package com.zalrorex.liveboard.statistics;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.zalrorex.liveboard.persistence.entity.ParticipantEntity;
import com.zalrorex.liveboard.util.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class StatisticsService extends Service {

    private final IBinder mBinder = new LocalBinder();

    /**
     * Single thread, so at most one timeout task runs at a time; the task runs on this thread, not
     * the caller's.
     */
    private final ScheduledExecutorService mScheduledThreadPool = Executors.newSingleThreadScheduledExecutor();

    /**
     * Pending timeout future; null while no timer runs, including during a group session.
     */
    private ScheduledFuture<?> mSessionStopScheduler;

    private StatisticsManager mStatisticsManager;

    private boolean mSessionTracking;

    /**
     * Null when no group session is active; otherwise it records whether the user broadcasts or
     * joined, which decides what logStopTrackingGroupSession closes.
     */
    private GroupSessionStatus mGroupSessionStatus;

    private String mUserId;

    private String mGroupSessionCode;

    /**
     * Ids already sent for the current broadcast, cleared when the broadcast stops.
     */
    private List<String> mParticipantIds = new ArrayList<>();

    private enum GroupSessionStatus {
        BROADCAST,
        JOIN
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Setup runs only while no session is tracked, so a repeated start command keeps the existing
     * manager and session. mStatisticsManager is created only here, so a client that binds without
     * starting the service gets null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!mSessionTracking) {
            mUserId = Preferences.USER_ID.get(this, null);
            mStatisticsManager = new FirebaseStatisticsManager();
            onStartSession();
        }

        // Don't restart the service if it gets killed
        return START_NOT_STICKY;
    }

    /**
     * Closes any open group session first, then the session itself, so both stop entries get
     * written before stopSelf.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (mSessionTracking) {
            logStopTrackingGroupSession();
            onStopSession(System.currentTimeMillis());
        }

        // If the main activity is killed, clear the service
        stopSelf();
    }

    /**
     * Arms the ten-minute timeout as soon as a session opens.
     */
    private void onStartSession() {
        if (!shouldTrack()) {
            return;
        }

        mStatisticsManager.onStartSession(mUserId);
        mSessionTracking = true;

        // Sessions time out after 10 minutes
        startSessionStopScheduler();
    }

    private void onStopSession(long stopTimestamp) {
        if (!shouldTrack()) {
            return;
        }

        mStatisticsManager.onStopSession(mUserId, stopTimestamp);
        mSessionTracking = false;

        // Called from the timeout task too, where this cancels the task's own already-running
        // future.
        mSessionStopScheduler.cancel(true);
        mSessionStopScheduler = null;
    }

    public void logDrawnAction() {
        if (!shouldTrack()) {
            return;
        }

        // Called before the manager so that, after a timeout, a new session exists before the
        // action is counted.
        restartSessionStopScheduler();

        mStatisticsManager.logDrawnAction(mUserId);
    }

    public void logLeaveGroupSession() {
        if (!shouldTrack()) {
            return;
        }

        mStatisticsManager.logLeaveGroupSession(mUserId, mGroupSessionCode, System.currentTimeMillis());

        mGroupSessionStatus = null;
        mGroupSessionCode = null;

        // Leaving a group session turns the inactivity timeout back on.
        startSessionStopScheduler();
    }

    /**
     * Not gated by shouldTrack itself, because both methods it calls check it. It does nothing
     * when no group session is active.
     */
    public void logStopTrackingGroupSession() {
        if (GroupSessionStatus.JOIN.equals(mGroupSessionStatus)) {
            logLeaveGroupSession();
        } else if (GroupSessionStatus.BROADCAST.equals(mGroupSessionStatus)) {
            logStopGroupSession();
        }
    }

    public void logJoinedGroupSessionDrawnAction() {
        if (!shouldTrack()) {
            return;
        }

        mStatisticsManager.logJoinedGroupSessionDrawnAction(mUserId, mGroupSessionCode);
    }

    public void logCreateGroupSession(String sessionId) {
        if (!shouldTrack()) {
            return;
        }

        // Opens a session first if the timeout already closed one, so the broadcast has an entry
        // to attach to.
        if (!mSessionTracking) {
            onStartSession();
        }

        // Broadcasts never time out; the timer returns in logStopGroupSession.
        mSessionStopScheduler.cancel(true);
        mSessionStopScheduler = null;

        mGroupSessionStatus = GroupSessionStatus.BROADCAST;
        mGroupSessionCode = sessionId;
        mStatisticsManager.logCreateGroupSession(mUserId, mGroupSessionCode, System.currentTimeMillis());
    }

    public void logStopGroupSession() {
        if (!shouldTrack()) {
            return;
        }

        mStatisticsManager.logStopGroupSession(mUserId, mGroupSessionCode, System.currentTimeMillis());

        mGroupSessionStatus = null;
        mGroupSessionCode = null;
        // Unlike logLeaveGroupSession, this also clears the participant list, since it is only
        // filled while broadcasting.
        mParticipantIds.clear();

        startSessionStopScheduler();
    }

    public void logCreatedGroupSessionDrawnAction() {
        if (!shouldTrack()) {
            return;
        }

        mStatisticsManager.logCreatedGroupSessionDrawnAction(mUserId, mGroupSessionCode);
    }

    public void logGroupSessionIndividualMode() {
        if (!shouldTrack()) {
            return;
        }

        mStatisticsManager.logGroupSessionIndividualMode(mUserId, mGroupSessionCode);
    }

    public void logGroupSessionParticipants(List<ParticipantEntity> participants) {
        if (!shouldTrack()) {
            return;
        }

        boolean alreadyParticipant;
        // Nested scan against ids sent earlier, which also skips the user's own id. Example: empty
        // history and input [a, self, a] sends a once; self is skipped and the second a is found
        // in the list.
        for (ParticipantEntity participant : participants) {
            alreadyParticipant = false;
            for (String participantId : mParticipantIds) {
                if (TextUtils.equals(participantId, participant.getUserId())) {
                    alreadyParticipant = true;
                    break;
                }
            }
            // Don't register participant if they were already registered previously
            if (!alreadyParticipant && !TextUtils.equals(mUserId, participant.getUserId())) {
                mParticipantIds.add(participant.getUserId());
                mStatisticsManager.logGroupSessionParticipant(mUserId, mGroupSessionCode, participant.getUserId());
            }
        }
    }

    /**
     * After a 10 minutes inactivity the session stops.
     */
    private void startSessionStopScheduler() {
        if (mSessionStopScheduler != null) {
            mSessionStopScheduler.cancel(true);
        }
        // Cancels any earlier timer, so only the latest activity counts.
        mSessionStopScheduler = mScheduledThreadPool.schedule(mSessionStopTask, 10, TimeUnit.MINUTES);
    }

    private Runnable mSessionStopTask = new Runnable() {
        @Override
        public void run() {
            // Records the stop time as ten minutes back, at the last activity: if the timer was
            // armed at T, it fires at T+600000 and records T.
            onStopSession(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(10));
        }
    };

    /**
     * During a group session the timer stays off. If the session already timed out, a new one is
     * opened, which also arms a timer.
     */
    private void restartSessionStopScheduler() {
        if (mSessionTracking) {
            if (mGroupSessionStatus == null) {
                startSessionStopScheduler();
            }
        } else {
            onStartSession();
        }
    }

    /**
     * Lets same-process clients that bind to the service call the public log methods directly.
     */
    public class LocalBinder extends Binder {
        public StatisticsService getService() {
            return StatisticsService.this;
        }
    }

    /**
     * Gate checked by every tracking method; as written it returns false, so each of them returns
     * at once.
     */
    public static boolean shouldTrack() {
        return false;
    }
}
