/*
 * Wraps a Retrofit service for the conference access-token endpoint and maps each reply onto an
 * AsyncCallback. An empty body, a server error and a payload all arrive through success, as null,
 * an ApiErrorV2 or the payload string. Only transport failures reach failure, so callers must
 * check the type of what they receive.
 */
package com.zalrorex.liveboard.network.conference;

import android.content.Context;

import com.zalrorex.liveboard.network.AsyncCallback;
import com.zalrorex.liveboard.network.data.ApiResponseV2;
import com.zalrorex.liveboard.network.rest.RetrofitFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;

public class ConferenceProvider {

    private ConferenceService mService;

    public ConferenceProvider(Context context) {
        mService = RetrofitFactory.build(context).create(ConferenceService.class);
    }

    public void getConferenceToken(AsyncCallback<Object> callback) {
        // enqueue runs the request asynchronously, and one of the two callbacks below is invoked
        // when it finishes.
        mService.getConferenceToken().enqueue(new Callback<ApiResponseV2<String>>() {
            @Override
            public void onResponse(Call<ApiResponseV2<String>> call, Response<ApiResponseV2<String>> response) {
                ApiResponseV2<String> body = response.body();
                if(body == null) {
                    callback.success(null);
                    return;
                }

                // An error object takes precedence over any payload in the same body.
                if(body.getError() != null) {
                    callback.success(body.getError());
                    return;
                }

                callback.success(body.getPayload());
            }

            @Override
            public void onFailure(Call<ApiResponseV2<String>> call, Throwable t) {
                callback.failure(t);
            }
        });
    }

    interface ConferenceService {
        /**
         * The path is relative, so it resolves against the base URL set up by RetrofitFactory.
         */
        @GET("conference/accessToken")
        Call<ApiResponseV2<String>> getConferenceToken();
    }
}
