/*
 * Fetches the sample boards for a language from the sample/boards endpoint through a Retrofit
 * service built on the shared RetrofitClient instance. getDefaultBoards returns the response's
 * error object when there is one, otherwise its payload list, and null for an empty body, a
 * non-2xx response (whose body Retrofit leaves null) or an I/O failure, so callers must type-check
 * the Object it returns.
 */
package com.zalrorex.liveboard.network.rest.client;

import com.zalrorex.liveboard.network.data.BoardData;
import com.zalrorex.liveboard.network.rest.ApiResponseV2;
import com.zalrorex.liveboard.network.rest.RetrofitClient;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class DefaultContentClient {

    private DefaultContentService mService;

    public DefaultContentClient() {
        mService = RetrofitClient.getInstance().create(DefaultContentService.class);
    }

    public Object getDefaultBoards(String lang){
        Call<ApiResponseV2<List<BoardData>>> call = mService.getDefaultBoards(lang);

        try{
            // execute() runs the request synchronously on the calling thread, so on Android this
            // must be called off the main thread.
            Response<ApiResponseV2<List<BoardData>>> response = call.execute();
            if (response.body() == null){
                return null;
            }

            if (response.body().getError() != null){
                return response.body().getError();
            }

            return response.body().getPayload();
        } catch (IOException e) {
            return null;
        }
    }

    private interface DefaultContentService {
        @GET("sample/boards")
        Call<ApiResponseV2<List<BoardData>>> getDefaultBoards(@Query("lang")String lang);
    }

}
