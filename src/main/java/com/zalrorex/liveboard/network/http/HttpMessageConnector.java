/*
 * Wraps the message endpoints of the HTTP API. sendMessage posts a message asynchronously and
 * forwards Retrofit's result or RetrofitError to an AsyncCallback. getMessages instead runs
 * synchronously on the calling thread and returns the list directly.
 */
package com.zalrorex.liveboard.network.http;

import com.zalrorex.liveboard.network.AsyncCallback;
import com.zalrorex.liveboard.network.data.MessageData;
import com.zalrorex.liveboard.network.http.resources.MessageResource;
import com.zalrorex.liveboard.network.http.resources.ResourceFactory;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HttpMessageConnector {
    private MessageResource mMessageResource;

    public HttpMessageConnector(String apiUrl) {
        mMessageResource = ResourceFactory.createResource(MessageResource.class, apiUrl);
    }

    public void sendMessage(MessageData messageData, final AsyncCallback<MessageData> callback) {
        mMessageResource.createMessage(messageData, new Callback<MessageData>() {
            @Override
            public void success(MessageData data, Response response) {
                callback.success(data);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    public List<MessageData> getMessages(String sessionCode, int actionNum) {
        // The session code must hold a decimal integer, or Integer.parseInt throws
        // NumberFormatException before any request is made. Because this Retrofit method takes no
        // Callback, it blocks, and request failures surface as an unchecked RetrofitError.
        return mMessageResource.getMessages(Integer.parseInt(sessionCode), actionNum);
    }
}
