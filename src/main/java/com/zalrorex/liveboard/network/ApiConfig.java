package com.zalrorex.liveboard.network;

import com.zalrorex.liveboard.network.data.ApiConfigData;

/**
 * The configuration is delivered through the callback, not returned, so callers must not expect it
 * right after the call.
 */
public abstract class ApiConfig {

    /**
     * Get any necessary config for the API.
     *
     * @param callback to return result
     */
    public abstract void getApiConfig(AsyncCallback<ApiConfigData> callback);
}
