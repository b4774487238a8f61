/*
 * Lazily builds one shared Retrofit instance whose service methods can return RxJava 2 types. It
 * uses Gson conversion and one OkHttpClient with 15-second timeouts and body logging in debug
 * builds only. The client has an interceptor that attaches "Token <key>" as the Authorization
 * header from the stored user details. The statics are separate from RestClient's, so the two
 * classes keep distinct clients with the same settings.
 */
package com.solvitec.visitormanagement;

import android.content.Context;

import com.solvitec.visitormanagement.helper.URLClass;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RxJavaRestClient {
    private static Retrofit retrofit;
    private static OkHttpClient httpClient;

    /**
     * Only the first call's base URL and Context are used; after that the cached instance is
     * returned unchanged.
     */
    public static Retrofit getClient(Context context) {
        URLClass urlClass = new URLClass(context);
        String baseURL = urlClass.appUrl();
        if (httpClient == null) {
            initOkHttp(context);
        }
        if (retrofit == null) {
            // RxJava2CallAdapterFactory lets service interfaces return Observable, Single and
            // similar types instead of Call.
            retrofit = new Retrofit.Builder().baseUrl(baseURL)
                    .client(httpClient)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create()).build();
        }
        return retrofit;
    }

    private static void initOkHttp(Context context) {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient().newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS);
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        //Set your desired log level.
        logging.setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        httpClientBuilder.addInterceptor(logging);
        // Reads the key on every request. A stored "null" text skips the header, while a missing
        // entry (Java null) produces "Token null".
        httpClientBuilder.addInterceptor(chain -> {

            final Request.Builder builder = chain.request().newBuilder();
            UserSessions us = new UserSessions(context);
            final String key = us.getUserDetails().get("key");
            if (!Objects.equals(key, "null"))
                builder.addHeader("Authorization", "Token " + key);

            return chain.proceed(builder.build());
        });
        httpClient = httpClientBuilder.build();
    }
}
