package com.zalrorex.liveboard.network.http.resources;

import com.zalrorex.liveboard.network.data.ApiConfigData;

import retrofit.Callback;
import retrofit.http.GET;

/**
 * Retrofit resource for downloading API config file from an external server
 */
public interface ApiConfigResource {
    /**
     * Asynchronous; the parsed config arrives through the callback.
     */
    @GET("/conf.json")
    void getApiConfig(Callback<ApiConfigData> resp);
}
