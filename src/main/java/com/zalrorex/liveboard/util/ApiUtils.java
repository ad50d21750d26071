package com.zalrorex.liveboard.util;

import com.zalrorex.liveboard.network.ApiConfig;
import com.zalrorex.liveboard.network.AsyncCallback;
import com.zalrorex.liveboard.network.data.ApiConfigData;
import com.zalrorex.liveboard.network.http.HttpApiConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Api utils class.
 */
public class ApiUtils {
    /**
     * Api version.
     */
    public static final int API_VERSION = 2;
    /**
     * Default rest root url.
     */
    private static final String DEFAULT_REST_ROOT_URL = "http://app-dev.example/api/v2/";
    /**
     * URL key.
     */
    private static final String URL_KEY = "url";
    /**
     * Version key.
     */
    private static final String VERSION_KEY = "version";
    /**
     * Api utils instance.
     */
    private static ApiUtils instance;

    /**
     * Supported apis map list.
     */
    private List<Map<String, Object>> mSupportedApisMapList;


    /**
     * Initializes api utils.
     * @param supportedApis Supported Apis.
     */
    public static void init(String supportedApis) {
        // Replaces any earlier instance. Until this runs, getInstance returns null.
        instance = new ApiUtils(supportedApis);
    }

    /**
     * Gets api utils instance.
     * @return Api utils instance.
     */
    public static ApiUtils getInstance() {
        return instance;
    }

    /**
     * Requests api config.
     * @param callback Callback to respond to result of request.
     */
    public static void requestApiConfig(final AsyncCallback callback) {
        ApiConfig apiConfig = new HttpApiConfig();
        apiConfig.getApiConfig(new AsyncCallback<ApiConfigData>() {
            @Override
            public void success(ApiConfigData result) {
                // The version maps are turned back into JSON so that init takes the same string
                // form it gets from other callers.
                String supportedApisJson = SerializationHelper.getInstance().convertMapListToJson(result.getApiVersions());

                ApiUtils.init(supportedApisJson);
                if (callback != null) {
                    // Success carries no value. Callers read the new config through getInstance
                    // afterwards.
                    callback.success(null);
                }
            }

            @Override
            public void failure(Exception e) {
                if (callback != null) {
                    callback.failure(e);
                }
                // The callback is told before the error is logged.
                AnalyticsUtils.logError("Request api config", e);
            }
        });
    }

    /**
     * Constructor.
     * @param supportedApis Supported Apis.
     */
    private ApiUtils(String supportedApis) {
        // The list may be null. The methods below then report no supported version, and getApiUrl
        // falls back to the default URL.
        mSupportedApisMapList = SerializationHelper.getInstance().convertJsonToMapList(supportedApis);
    }

    /**
     * Checks whether api is latest.
     * @return True if api is latest, otherwise - false.
     */
    public boolean isApiLatest() {
        boolean isLatest = false;

        if (mSupportedApisMapList != null) {
            // With no entry that has a version, the api is not reported as latest. For example,
            // versions [1, 2] with API_VERSION 2 give true.
            List<Integer> versions = getAllVersions(mSupportedApisMapList);
            if (!versions.isEmpty()) {
                int maxVersion = Collections.max(versions);
                isLatest = maxVersion == API_VERSION;
            }
        }

        return isLatest;
    }

    /**
     * Checks whether api is supported.
     * @return True if api is supported, otherwise - false.
     */
    public boolean isApiSupported() {
        boolean isSupported = false;

        if (mSupportedApisMapList != null) {
            // API_VERSION is autoboxed, so contains compares by value.
            isSupported = getAllVersions(mSupportedApisMapList).contains(API_VERSION);
        }

        return isSupported;
    }

    /**
     * Gets all versions from map list.
     * @param mapList Map list.
     * @return All versions list.
     */
    private List<Integer> getAllVersions(List<Map<String, Object>> mapList) {
        List<Integer> appInfos = new ArrayList<>();

        for (Map<String, Object> map : mapList) {
            // The cast expects the parser to yield Integer; a Long or Double here throws
            // ClassCastException. Entries without a version are skipped.
            Integer version = (Integer) map.get(VERSION_KEY);
            if (version != null) {
                appInfos.add(version);
            }
        }

        return appInfos;
    }

    /**
     * Gets api url.
     * @return Api url.
     */
    public String getApiUrl() {
        // The default is kept when there is no list or no entry matches API_VERSION.
        String apiUrl = DEFAULT_REST_ROOT_URL;

        if (mSupportedApisMapList != null) {
            for (Map<String, Object> map : mSupportedApisMapList) {
                Integer version = (Integer) map.get(VERSION_KEY);
                // The first matching entry wins. If it has no url key, null is returned, not the
                // default.
                if (version != null && version == API_VERSION) {
                    apiUrl = (String) map.get(URL_KEY);
                    break;
                }
            }
        }

        return apiUrl;
    }
}
