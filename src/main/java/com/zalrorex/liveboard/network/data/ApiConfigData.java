/*
 * Gson-mapped holder for the list under the JSON key supported_apis, with each entry kept as an
 * untyped map from string keys to values.
 */
package com.zalrorex.liveboard.network.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class ApiConfigData {

    @SerializedName("supported_apis")
    private List<Map<String, Object>> mApiVersions;

    public List<Map<String, Object>> getApiVersions() {
        return mApiVersions;
    }

    public void setApiVersions(List<Map<String, Object>> apiVersions) {
        mApiVersions = apiVersions;
    }

}
