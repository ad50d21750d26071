/*
 * Implements SessionConnector over HTTP with two Retrofit resources built for the same API URL:
 * one for sessions and participants, and one for drawing actions. Most methods are asynchronous
 * and translate Retrofit's success and RetrofitError callbacks into the app's AsyncCallback.
 * updateStatus and keepAlive send requests whose outcome is discarded, while getLatestActions
 * blocks and returns its result. Requesting and passing host share one private update path that
 * differs only in the EditRequestData sent.
 */
package com.zalrorex.liveboard.network.http;

import com.zalrorex.liveboard.network.AsyncCallback;
import com.zalrorex.liveboard.network.SessionConnector;
import com.zalrorex.liveboard.network.data.ActionData;
import com.zalrorex.liveboard.network.data.EditRequestData;
import com.zalrorex.liveboard.network.data.ParticipantData;
import com.zalrorex.liveboard.network.data.SessionData;
import com.zalrorex.liveboard.network.data.SessionOwnerData;
import com.zalrorex.liveboard.network.http.resources.ActionResource;
import com.zalrorex.liveboard.network.http.resources.ResourceFactory;
import com.zalrorex.liveboard.network.http.resources.SessionResource;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HttpSessionConnector extends SessionConnector {
    private ActionResource mActionResource;
    private SessionResource mSessionResource;

    public HttpSessionConnector(String apiUrl) {
        mSessionResource = ResourceFactory.createResource(SessionResource.class, apiUrl);
        mActionResource = ResourceFactory.createResource(ActionResource.class, apiUrl);
    }

    public void createSession(SessionOwnerData sessionOwnerData, final AsyncCallback<SessionData> callback) {
        mSessionResource.create(sessionOwnerData, new Callback<SessionData>() {
            @Override
            public void success(SessionData sessionData, Response response) {
                callback.success(sessionData);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Sends a SessionData carrying only the new status. Both callbacks are empty, so the caller
     * learns nothing about success or failure.
     */
    public void updateStatus(String sessionId, SessionData.Status newStatus) {
        SessionData sessionData = new SessionData();
        sessionData.setStatus(newStatus);
        mSessionResource.updateStatus(sessionId, sessionData, new Callback<Object>() {
            @Override
            public void success(Object sessionData, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Looks the session up by its numeric code rather than by session id.
     */
    public void getSessionDataByCode(int code, final AsyncCallback<SessionData> callback) {
        mSessionResource.getByCode(code, new Callback<SessionData>() {
            @Override
            public void success(SessionData sessionData, Response response) {
                callback.success(sessionData);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    public void addParticipant(int code, String name, final AsyncCallback<ParticipantData> callback) {
        // The request body holds only the session code and name. The callback receives the
        // ParticipantData returned by the server, not this object.
        ParticipantData participantData = new ParticipantData();
        participantData.setSessionCode(code);
        participantData.setName(name);

        mSessionResource.createParticipant(participantData, new Callback<ParticipantData>() {
            @Override
            public void success(ParticipantData participantData, Response response) {
                callback.success(participantData);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    public void removeParticipant(String sessionId, String participantId, final AsyncCallback<Boolean> callback) {
        // Uses the resource method named deleteSession, passing both ids. The Boolean from the
        // response is forwarded unchanged.
        mSessionResource.deleteSession(sessionId, participantId, new Callback<Boolean>() {
            @Override
            public void success(Boolean result, Response response) {
                callback.success(result);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    public void sendActions(List<ActionData> actions, final AsyncCallback<Object> callback) {
        // The whole list goes in a single request rather than one request per action.
        mActionResource.create(actions, new Callback<Object>() {
            @Override
            public void success(Object response, Response httpResponse) {
                callback.success(response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Only the action and the requesting participant are set; the new publisher id is left unset.
     */
    public void requestHost(String sessionId, String participantId, final AsyncCallback<Object> callback) {
        EditRequestData editRequestData = new EditRequestData();
        editRequestData.setAction(EditRequestData.Action.REQUEST_HOST);
        editRequestData.setParticipantId(participantId);
        update(sessionId, editRequestData, callback);
    }

    /**
     * Same as requestHost, except it also names the participant who becomes the new publisher.
     */
    public void passHost(String sessionId, String participantId, String newPublisherId, final AsyncCallback<Object> callback) {
        EditRequestData editRequestData = new EditRequestData();
        editRequestData.setAction(EditRequestData.Action.PASS_HOST);
        editRequestData.setParticipantId(participantId);
        editRequestData.setNewPublisherId(newPublisherId);
        update(sessionId, editRequestData, callback);
    }

    /**
     * Shared by requestHost and passHost. It sends the edit as an update to the session with
     * sessionId and passes through whatever the server returns.
     */
    private void update(String sessionId, EditRequestData editRequestData, final AsyncCallback<Object> callback){
        mSessionResource.update(sessionId, editRequestData, new Callback<Object>() {
            @Override
            public void success(Object response, Response httpResponse) {
                callback.success(response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });

    }

    /**
     * The outcome is ignored, so a failed keep-alive goes unreported to the caller.
     */
    public void keepAlive(String sessionId){
        mSessionResource.keepAlive(sessionId, new Callback<Object>() {
            @Override
            public void success(Object response, Response httpResponse) {
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Blocks the calling thread until the response arrives. A request failure surfaces as an
     * unchecked RetrofitError instead of a callback.
     */
    public List<ActionData> getLatestActions(int sessionCode, int actionNum){
        return mActionResource.getLatest(sessionCode, actionNum);
    }
}
