/*
 * Keeps one Retrofit instance for the whole process, pointed at BuildConfig.API_HOST. init stores
 * the application context that getContext hands out. getInstance builds the manager on first use,
 * and createService makes API proxies that all share one OkHttpClient. Each request passes the
 * shared-header interceptor first, then TokenAuthInterceptor, then the logger, so the logger sees
 * the final headers.
 */
package com.zalberio.nfghddfg.network;

import android.content.Context;

import com.zalberio.nfghddfg.BuildConfig;
import com.zalberio.nfghddfg.cache.AppSharedCache;
import com.zalberio.nfghddfg.network.interceptor.TokenAuthInterceptor;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit for the app's API at BuildConfig.API_HOST: the shared request headers, the user's
 * token (TokenAuthInterceptor), and a body log in debug builds.
 */
public class RetrofitManager {

    /**
     * Counted in seconds and used for the read, write and connect timeouts alike.
     */
    private static final long TIMEOUT = 30;

    /**
     * volatile makes sure a thread that skips the lock in getInstance sees a fully built object.
     */
    private static volatile RetrofitManager instance;
    private static Context applicationContext;
    private final Retrofit retrofit;

    public static void init(Context context) {
        // The application context is kept rather than the caller's, so an Activity passed in is
        // not held for the life of the process.
        applicationContext = context.getApplicationContext();
    }

    /** the application context given to init, or null before it */
    public static Context getContext() {
        return applicationContext;
    }

    public static RetrofitManager getInstance() {
        // The outer check avoids locking once the instance exists. The inner check stops two
        // threads that both saw null from each building one.
        if (instance == null) {
            synchronized (RetrofitManager.class) {
                if (instance == null) {
                    instance = new RetrofitManager();
                }
            }
        }
        return instance;
    }

    private RetrofitManager() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // BODY logs full request and response bodies in debug builds, and NONE turns logging off
        // elsewhere.
        loggingInterceptor.setLevel(BuildConfig.DEBUG
                ? HttpLoggingInterceptor.Level.BODY
                : HttpLoggingInterceptor.Level.NONE);
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    Request.Builder builder = chain.request().newBuilder();
                    // Authorization is TokenAuthInterceptor's, which also retries after a refresh
                    for (Map.Entry<String, String> e : AppSharedCache.snapshotHeaders().entrySet()) {
                        // The header map is read again for every request, so cache changes apply
                        // from the next call. header replaces any header of the same name already
                        // on the request.
                        if (!"Authorization".equals(e.getKey())) builder.header(e.getKey(), e.getValue());
                    }
                    return chain.proceed(builder.build());
                })
                .addInterceptor(new TokenAuthInterceptor())
                .addInterceptor(loggingInterceptor)
                .build();
        // Retrofit rejects a base URL that does not end in a slash. Gson turns JSON replies into
        // the model classes.
        retrofit = new Retrofit.Builder()
                .baseUrl(BuildConfig.API_HOST)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public <T> T createService(Class<T> serviceClass) {
        // Each service made here uses the same client, so timeouts, headers, tokens and logging
        // apply to all of them.
        return retrofit.create(serviceClass);
    }
}
