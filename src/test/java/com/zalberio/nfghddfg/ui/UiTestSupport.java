package com.zalberio.nfghddfg.ui;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zalberio.nfghddfg.cache.AppSharedCache;
import com.zalberio.nfghddfg.network.RetrofitManager;
import com.zalberio.nfghddfg.utils.MMKVManager;
import com.zalberio.nfghddfg.utils.SharedPreferencesManager;
import com.zalberio.nfghddfg.utils.TokenManager;
import com.zalberio.nfghddfg.utils.TokenRefreshManager;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Shared by the creation-screen tests: the backend stand-in, the app's core set-up, device login, waiting. */
public final class UiTestSupport {
    static { stubserver.BackendServer.ensureStarted(); }

    /**
     * Runs the core part of DfnklieApplication.onCreate (stores, token, network). DfnklieApplication itself is not in
     * the build yet (it waits for utils.UmengManager and vest.mxj.MXJVestSpec); drop this once it is.
     */
    public static class CoreApp extends Application {
        @Override public void onCreate() {
            super.onCreate();
            SharedPreferencesManager.init(this);
            MMKVManager.init(this);
            AppSharedCache.init(this);
            TokenManager.INSTANCE.bootstrapFromMMKV();
            RetrofitManager.init(this);
        }
    }

    /** The device login the app does when it has no token. */
    public static void login() throws InterruptedException {
        boolean[] ok = {false};
        TokenRefreshManager.refreshAsync((success, reason) -> { ok[0] = success; return kotlin.Unit.INSTANCE; });
        await(() -> ok[0]);
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }
}
