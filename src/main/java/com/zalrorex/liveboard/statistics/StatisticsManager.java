/*
 * Abstract sink for usage statistics: a session start and stop pair, plus events inside that
 * session and inside group sessions. Each event is keyed by user id, and group events also take a
 * session id. Stop and start times arrive as parameters, so the caller chooses the recorded time.
 */
package com.zalrorex.liveboard.statistics;

public abstract class StatisticsManager {

    /**
     * Opens the session that later calls attach to; the Firebase implementation ignores them until
     * this has run.
     */
    public abstract void onStartSession(String userId);

    public abstract void onStopSession(String userId, long stopTimestamp);

    public abstract void logDrawnAction(String userId);

    public abstract void logLeaveGroupSession(String userId, String sessionId, long stopTimestamp);

    public abstract void logJoinedGroupSessionDrawnAction(String userId, String sessionId);

    public abstract void logCreateGroupSession(String userId, String sessionId, long startTimestamp);

    public abstract void logStopGroupSession(String userId, String sessionId, long stopTimestamp);

    public abstract void logCreatedGroupSessionDrawnAction(String userId, String sessionId);

    public abstract void logGroupSessionIndividualMode(String userId, String sessionId);

    public abstract void logGroupSessionParticipant(String userId, String sessionId, String participantId);
}
