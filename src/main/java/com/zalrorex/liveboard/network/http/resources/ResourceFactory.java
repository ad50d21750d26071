/*
 * Builds Retrofit proxies for the service interfaces: one cached adapter serves the main API, and
 * a fresh adapter serves the config file.
 */
package com.zalrorex.liveboard.network.http.resources;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

/**
 * Retrofit resource factory
 */
public class ResourceFactory {
    private static final String API_CONFIG_URL = "http://config.example/board";

    private static final int CONNECTION_TIMEOUT = 30;

    /**
     * Built on the first createResource call and reused afterwards, so the endpoint passed first
     * stays in effect for every later resource.
     */
    private static RestAdapter restAdapter;

    public static <T> T createResource(Class<T> resource, String endPoint) {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS);

        if (restAdapter == null) {
            restAdapter = new RestAdapter.Builder().setClient(new OkClient(okHttpClient)).setEndpoint(endPoint).build();
        }

        return restAdapter.create(resource);
    }

    /**
     * Builds a new adapter on each call and does not apply CONNECTION_TIMEOUT.
     */
    public static <T> T createApiConfigResource(Class<T> resource) {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(API_CONFIG_URL).build();
        return restAdapter.create(resource);
    }
}
