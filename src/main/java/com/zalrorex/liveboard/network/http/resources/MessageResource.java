/*
 * Declares Retrofit calls for board messages: a blocking fetch of a board's messages and an
 * asynchronous post of a single message.
 */
package com.zalrorex.liveboard.network.http.resources;

import com.zalrorex.liveboard.network.data.MessageData;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * Retrofit resource for interacting with the messages-related RESTful service endpoints
 */
public interface MessageResource {
    /**
     * Blocks the calling thread, as it has no callback.
     */
    @GET("/messages")
    List<MessageData> getMessages(@Query("code") int boardCode, @Query("num") int messagesNumber);

    @POST("/messages")
    void createMessage(@Body MessageData request, Callback<MessageData> callback);
}
