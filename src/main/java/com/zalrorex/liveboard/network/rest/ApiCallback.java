/*
 * Adapts Retrofit responses wrapped in ApiResponseV2 to an optional AsyncCallback. On a successful
 * HTTP status it passes on the error object if one is present, otherwise the payload. On an error
 * status it parses the error body with the same Retrofit converter and passes on its error. Only
 * transport failures and unparseable error bodies reach failure().
 */
package com.zalrorex.liveboard.network.rest;

import androidx.annotation.Nullable;

import com.zalrorex.liveboard.network.AsyncCallback;
import com.zalrorex.liveboard.util.LogUtils;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ApiCallback<T> implements Callback<ApiResponseV2<T>> {
    private AsyncCallback<Object> mCallback;

    private Retrofit mRetrofit;

    public ApiCallback(Retrofit retrofit, @Nullable AsyncCallback<Object> callback){
        mCallback = callback;
        mRetrofit = retrofit;
    }

    @Override
    public void onResponse(Call<ApiResponseV2<T>> call, Response<ApiResponseV2<T>> response) {
        // Without a callback the response is dropped; this lets callers fire requests whose result
        // they ignore.
        if(mCallback == null)
            return;

        if(response.isSuccessful()){
            ApiResponseV2<T> apiResponseV2 = response.body();
            if(apiResponseV2 == null){
                mCallback.success(null);
                return;
            }

            // A server-reported error is delivered through success(), not failure(), so callers
            // must check the type of the result to tell an error from a payload.
            if(apiResponseV2.getError() != null){
                mCallback.success(apiResponseV2.getError());
            } else {
                mCallback.success(apiResponseV2.getPayload());
            }
        } else {
            // Non-2xx bodies arrive as a raw ResponseBody, so a converter for the raw
            // ApiResponseV2 class is taken from Retrofit to read the error envelope.
            Converter<ResponseBody, ApiResponseV2<T>> converter =
                    mRetrofit.responseBodyConverter(ApiResponseV2.class, new Annotation[0]);

            try {
                ApiResponseV2<T> errorResponse = converter.convert(response.errorBody());
                mCallback.success(errorResponse.getError());
            } catch (IOException e) {
                LogUtils.logException(e);
                mCallback.failure(e);
            }
        }
    }

    @Override
    public void onFailure(Call<ApiResponseV2<T>> call, Throwable t) {
        if(mCallback == null)
            return;

        mCallback.failure(t);
    }
}
