package com.zalrorex.liveboard.network.rest

import android.app.Application
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.defaultJsonConfiguration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Builds the Retrofit instances: the app's backend at R.string.server_base_url with the stored
 * "Bearer …" token, and a plain one for absolute pre-signed URLs.
 */
object RetrofitFactory {
    /**
     * Only used as the required base of the plain instance: its callers pass absolute URLs.
     */
    private const val ABSOLUTE_URL_BASE = "http://localhost/"

    fun build(application: Application, authToken: String?): Retrofit {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            chain.proceed(
                if (authToken == null) request
                else request.newBuilder().header("Authorization", authToken).build()
            )
        }.build()
        return build(application.getString(R.string.server_base_url), client)
    }

    fun build(): Retrofit = build(ABSOLUTE_URL_BASE, OkHttpClient())

    private fun build(baseUrl: String, client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(defaultJsonConfiguration.asConverterFactory("application/json".toMediaType()))
        .build()
}
