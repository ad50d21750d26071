/*
 * Declares the Retrofit calls for board sessions: creating one, updating its host and status,
 * looking it up by numeric code, adding and removing participants, and keep-alive pings; each
 * result arrives through a callback.
 */
package com.zalrorex.liveboard.network.http.resources;

import com.zalrorex.liveboard.network.data.EditRequestData;
import com.zalrorex.liveboard.network.data.ParticipantData;
import com.zalrorex.liveboard.network.data.SessionData;
import com.zalrorex.liveboard.network.data.SessionOwnerData;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Retrofit resource for interacting with the sessions-related RESTful service endpoints
 */
public interface SessionResource {
    @POST("/sessions")
    void create(@Body SessionOwnerData request, Callback<SessionData> callback);

    /**
     * The {id} placeholder is filled from sessionId, so id abc gives /sessions/abc/host.
     */
    @PUT("/sessions/{id}/host")
    void update(@Path("id") String sessionId, @Body EditRequestData request, Callback<Object> cb);

    @PUT("/sessions/{id}/status")
    void updateStatus(@Path("id") String sessionId, @Body SessionData request, Callback<Object> cb);

    /**
     * Sends the code as a query parameter, for example /sessions?code=1234.
     */
    @GET("/sessions")
    void getByCode(@Query("code") int code, Callback<SessionData> callback);

    @POST("/sessions/participants")
    void createParticipant(@Body ParticipantData request, Callback<ParticipantData> callback);

    @PUT("/sessions/{id}/keepalive")
    void keepAlive(@Path("id") String id, Callback<Object> callback);

    /**
     * sid takes the session id and id takes the participant id, for example
     * /sessions/s1/participants/p2.
     */
    @DELETE("/sessions/{sid}/participants/{id}")
    void deleteSession(@Path("sid") String sessionId, @Path("id") String participantId, Callback<Boolean> callback);
}
