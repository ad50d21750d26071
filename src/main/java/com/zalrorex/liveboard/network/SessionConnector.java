package com.zalrorex.liveboard.network;

import com.zalrorex.liveboard.network.data.ActionData;
import com.zalrorex.liveboard.network.data.ParticipantData;
import com.zalrorex.liveboard.network.data.SessionData;
import com.zalrorex.liveboard.network.data.SessionOwnerData;

import java.util.List;

/**
 * Session ids are int for addParticipant and getLatestActions but String elsewhere, so callers
 * convert between them. updateStatus and keepAlive take no callback, so their outcome never
 * reaches the caller. getLatestActions returns its list directly instead of through a callback, so
 * an implementation that works over the network blocks the calling thread; lastActionId marks the
 * newest action already applied locally.
 */
public abstract class SessionConnector {


    /**
     * Creates a sessionData
     *
     * @param creator  Information of the session creator.
     * @param callback To return result
     */
    public abstract void createSession(SessionOwnerData creator, AsyncCallback<SessionData> callback);

    /**
     * Requests session details by unique session code.
     *
     * @param sessionCode Session code
     * @param callback    To return result
     */
    public abstract void getSessionDataByCode(int sessionCode, AsyncCallback<SessionData> callback);

    /**
     * Updates a session status
     *
     * @param sessionId session id
     * @param status    update session status
     */
    public abstract void updateStatus(String sessionId, SessionData.Status status);

    /**
     * Adds a participant to a session
     *
     * @param sessionId       Session id
     * @param participantInfo Participant info
     * @param callback        To return result
     */
    public abstract void addParticipant(int sessionId, String participantInfo, AsyncCallback<ParticipantData> callback);

    /**
     * Removes a participant from a session
     *
     * @param sessionId   Session id
     * @param participant Participant info
     * @param callback    To return result
     */
    public abstract void removeParticipant(String sessionId, String participant, AsyncCallback<Boolean> callback);

    /**
     * Requests a host
     *
     * @param sessionId   Session id
     * @param participantId Participant id
     * @param callback    To return result
     */
    public abstract void requestHost(String sessionId, String participantId, AsyncCallback<Object> callback);

    /**
     * Passes host status to another participant
     *
     * @param sessionId        Session id
     * @param originalHostId   original host id
     * @param participantId    Participant id
     * @param callback         To return result
     */
    public abstract void passHost(String sessionId, String originalHostId, String participantId, AsyncCallback<Object> callback);

    /**
     * Sends a list of actions
     *
     * @param actions  list of actions
     * @param callback To return result
     */
    public abstract void sendActions(List<ActionData> actions, AsyncCallback<Object> callback);

    /**
     * Get latest actions from last check
     *
     * @param sessionId    Session id
     * @param lastActionId ID of the last action executed locally
     * @return List of actions
     */
    public abstract List<ActionData> getLatestActions(int sessionId, int lastActionId);

    /**
     * Send a keep alive request to the server
     */
    public abstract void keepAlive(String sessionId);

}
