/*
 * Records usage statistics in the Firebase Realtime Database under a "statistics" node, with one
 * subtree per user id. onStartSession must run first: it pushes a new session entry and keeps that
 * entry's generated key in mStatisticsKey, and every other method writes beneath that entry. Each
 * of those methods returns early while the key, or any id argument it checks, is empty. Timestamps
 * and ids are written as plain values, while counters are read once and written back incremented
 * through incrementValue. No method reports a failed read or write to its caller.
 */
package com.zalrorex.liveboard.statistics;

import android.text.TextUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class FirebaseStatisticsManager extends StatisticsManager {

    /**
     * Push key of the current session entry under statistics/<userId>; null until onStartSession
     * runs with a non-empty user id.
     */
    private String mStatisticsKey;

    private DatabaseReference mStatisticsReference;

    public FirebaseStatisticsManager() {
        mStatisticsReference = FirebaseDatabase.getInstance().getReference().child("statistics");
    }

    /**
     * push() creates a child with a generated key under statistics/<userId> and writes startTime
     * from the device clock in milliseconds. An empty or null userId returns before the key is
     * replaced, so any earlier key stays in use.
     */
    @Override
    public void onStartSession(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        // Add session start timestamp
        DatabaseReference userStatistics = mStatisticsReference.child(userId).push();
        userStatistics.child("startTime").setValue(System.currentTimeMillis());

        mStatisticsKey = userStatistics.getKey();
    }

    /**
     * Writes the caller's timestamp rather than the current time, so a session that timed out can
     * be closed at its last activity. The key is not cleared, so later log calls still write under
     * this entry until the next onStartSession.
     */
    @Override
    public void onStopSession(String userId, long stopTimestamp) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(mStatisticsKey)) {
            return;
        }

        // Add session stop timestamp
        DatabaseReference userStatistics = mStatisticsReference.child(userId);
        userStatistics.child(mStatisticsKey).child("endTime").setValue(stopTimestamp);
    }

    @Override
    public void logDrawnAction(String userId) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(mStatisticsKey)) {
            return;
        }

        DatabaseReference drawnActionCountRef = mStatisticsReference.child(userId).child(mStatisticsKey).child("drawnActionCount");
        // Reads the counter once, then writes the incremented value back. A missing node reads as
        // null and becomes 1, and a stored 4 becomes 5. If the read is cancelled, onCancelled does
        // nothing and no value is written.
        drawnActionCountRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Integer drawnActionCount = snapshot.getValue(Integer.class);
                drawnActionCount = incrementValue(drawnActionCount);
                // getRef() is the drawnActionCount node just read, so the new count replaces the
                // old one in place.
                snapshot.getRef().setValue(drawnActionCount);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    @Override
    public void logLeaveGroupSession(String userId, String sessionId, long stopTimestamp) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(mStatisticsKey) || TextUtils.isEmpty(sessionId)) {
            return;
        }

        DatabaseReference userStatistics = mStatisticsReference.child(userId);
        // Path is statistics/<userId>/<key>/joinedSessions/<sessionId>/endTime.
        userStatistics.child(mStatisticsKey).child("joinedSessions").child(sessionId).child("endTime").setValue(stopTimestamp);
    }

    @Override
    public void logJoinedGroupSessionDrawnAction(String userId, String sessionId) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(mStatisticsKey) || TextUtils.isEmpty(sessionId)) {
            return;
        }

        DatabaseReference drawnActionCountRef = mStatisticsReference.child(userId).child(mStatisticsKey).child("joinedSessions").child(sessionId).child("drawnActionCount");
        // Same read-then-increment pattern as logDrawnAction, scoped to one joined session.
        drawnActionCountRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Integer drawnActionCount = snapshot.getValue(Integer.class);
                drawnActionCount = incrementValue(drawnActionCount);
                snapshot.getRef().setValue(drawnActionCount);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    @Override
    public void logCreateGroupSession(String userId, String sessionId, long startTimestamp) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(mStatisticsKey) || TextUtils.isEmpty(sessionId)) {
            return;
        }

        DatabaseReference userStatistics = mStatisticsReference.child(userId);
        // Add session start timestamp to the broadcast session
        userStatistics.child(mStatisticsKey).child("broadcastSessions").child(sessionId).child("startTime").setValue(startTimestamp);
    }

    @Override
    public void logStopGroupSession(String userId, String sessionId, long stopTimestamp) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(mStatisticsKey) || TextUtils.isEmpty(sessionId)) {
            return;
        }

        DatabaseReference userStatistics = mStatisticsReference.child(userId);
        // Add session stop timestamp to the broadcast session
        userStatistics.child(mStatisticsKey).child("broadcastSessions").child(sessionId).child("endTime").setValue(stopTimestamp);
    }

    @Override
    public void logCreatedGroupSessionDrawnAction(String userId, String sessionId) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(mStatisticsKey) || TextUtils.isEmpty(sessionId)) {
            return;
        }

        DatabaseReference drawnActionCountRef = mStatisticsReference.child(userId).child(mStatisticsKey).child("broadcastSessions").child(sessionId).child("drawnActionCount");
        // Same read-then-increment pattern, counting drawn actions in a session this user
        // broadcasts.
        drawnActionCountRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Integer drawnActionCount = snapshot.getValue(Integer.class);
                drawnActionCount = incrementValue(drawnActionCount);
                snapshot.getRef().setValue(drawnActionCount);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    @Override
    public void logGroupSessionIndividualMode(String userId, String sessionId) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(mStatisticsKey) || TextUtils.isEmpty(sessionId)) {
            return;
        }

        DatabaseReference individualSessionCountRef = mStatisticsReference.child(userId).child(mStatisticsKey).child("broadcastSessions").child(sessionId).child("individualSessionCount");
        // Counts how often individual mode was used within this broadcast session, starting at 1
        // when no node exists.
        individualSessionCountRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Integer individualSessionCount = snapshot.getValue(Integer.class);
                individualSessionCount = incrementValue(individualSessionCount);
                snapshot.getRef().setValue(individualSessionCount);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    @Override
    public void logGroupSessionParticipant(String userId, String sessionId, String participantId) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(mStatisticsKey) || TextUtils.isEmpty(sessionId)) {
            return;
        }

        // Each call pushes a new generated key, so logging the same participant twice creates two
        // entries. The caller has to remove duplicates, and participantId is not checked for
        // emptiness.
        DatabaseReference participantsRef = mStatisticsReference.child(userId)
                .child(mStatisticsKey)
                .child("broadcastSessions")
                .child(sessionId)
                .child("participants")
                .push();
        participantsRef.setValue(participantId);
    }

    /**
     * Null means no stored count yet and gives 1; otherwise the unboxed value plus one, so
     * Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
     */
    private int incrementValue(Integer value) {
        if (value != null) {
            value++;
        } else {
            value = 1;
        }
        return value;
    }
}
