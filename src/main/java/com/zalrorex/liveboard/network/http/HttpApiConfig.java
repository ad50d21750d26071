/*
 * Fetches the API configuration over HTTP through a Retrofit resource built by ResourceFactory. It
 * adapts Retrofit's two-argument success callback and RetrofitError failure into the app's
 * single-argument AsyncCallback. The request is asynchronous, so the result reaches the caller
 * only through the callback, never as a return value.
 */
package com.zalrorex.liveboard.network.http;

import com.zalrorex.liveboard.network.ApiConfig;
import com.zalrorex.liveboard.network.AsyncCallback;
import com.zalrorex.liveboard.network.data.ApiConfigData;
import com.zalrorex.liveboard.network.http.resources.ApiConfigResource;
import com.zalrorex.liveboard.network.http.resources.ResourceFactory;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HttpApiConfig extends ApiConfig {
    private ApiConfigResource mApiConfigResource;

    public HttpApiConfig() {
        // Unlike the other resources in this package, this one is created without an API URL
        // argument.
        mApiConfigResource = ResourceFactory.createApiConfigResource(ApiConfigResource.class);
    }

    @Override
    public void getApiConfig(final AsyncCallback<ApiConfigData> callback) {
        mApiConfigResource.getApiConfig(new Callback<ApiConfigData>() {
            @Override
            public void success(ApiConfigData apiConfigData, Response response) {
                callback.success(apiConfigData);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }
}
