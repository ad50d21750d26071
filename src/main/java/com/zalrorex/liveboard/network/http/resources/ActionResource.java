/*
 * Declares Retrofit calls for board actions: an asynchronous batch upload of actions and a
 * blocking fetch of the latest actions for a board code.
 */
package com.zalrorex.liveboard.network.http.resources;

import com.zalrorex.liveboard.network.data.ActionData;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * Retrofit resource for interacting with the actions-related RESTful service endpoints
 */
public interface ActionResource {
    @POST("/actions")
    void create(@Body List<ActionData> request, Callback<Object> callback);

    /**
     * Has no callback, so it runs synchronously on the caller's thread and sends a request such as
     * GET /actions?code=5&num=20.
     */
    @GET("/actions")
    List<ActionData> getLatest(@Query("code") int boardCode, @Query("num") int actionsNumber);
}
