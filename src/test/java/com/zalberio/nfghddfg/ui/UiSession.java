/*
 * Recreates the state the app holds after its start-up: click records cleared, utility and storage
 * set-up done, a device login made and the pay-pop data saved. login does these steps in order and
 * blocks on futures for the login and the pay-pop list. device grants storage and image
 * permissions and reports free storage and a validated internet network. idleUntil drives the main
 * looper while answers arrive on other threads, and call turns a repository listener into a
 * CompletableFuture.
 */
package com.zalberio.nfghddfg.ui;

import android.app.Application;

import com.zalberio.nfghddfg.base.BaseRepository;
import com.zalberio.nfghddfg.model.AppAuthLoginRespVO;
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespMapVO;
import com.zalberio.nfghddfg.network.RetrofitManager;
import com.zalberio.nfghddfg.repository.PublicRepository;
import com.zalberio.nfghddfg.utils.LoginManager;
import com.zalberio.nfghddfg.utils.MMKVManager;
import com.zalberio.nfghddfg.utils.PayPopManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What the splash leaves behind for the screens under test: the app's stores set up, a device login at the stand-in and payPop saved. */
public final class UiSession {
    public static void login() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a fresh start: no tap of an earlier test (whose clock ran further) holds a view id back
        com.zalberio.nfghddfg.utils.ClickUtils.INSTANCE.clearAllClickRecords();
        // Storage and network set-up come before the login that follows.
        com.blankj.utilcode.util.Utils.init(app);
        com.zalberio.nfghddfg.utils.SharedPreferencesManager.init(app);
        MMKVManager.init(app);
        RetrofitManager.init(app);
        CompletableFuture<AppAuthLoginRespVO> login = new CompletableFuture<>();
        LoginManager.getInstance(app).login(new LoginManager.LoginCallback() {
            @Override public void onSuccess(AppAuthLoginRespVO data) { login.complete(data); }
            @Override public void onFailure(String errorMsg) { login.completeExceptionally(new AssertionError(errorMsg)); }
        });
        // Waits up to 10 seconds; onFailure surfaces as an ExecutionException wrapping its
        // AssertionError.
        login.get(10, TimeUnit.SECONDS);
        // call returns at once; the get here is what waits, up to 10 seconds, for the list.
        PayPopManager.getInstance().savePayPopData(
                UiSession.<SzkjGoodsPayPopRespMapVO>call(new PublicRepository()::getPayPopList).get(10, TimeUnit.SECONDS));
    }

    /** The device the creation screens check first: storage granted and free, a validated network. */
    public static void device() {
        Application app = RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_MEDIA_IMAGES);
        // Total 1<<20 = 1048576 blocks, of which 1<<19 = 524288 are free and available: half the
        // storage is free.
        org.robolectric.shadows.ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1 << 20, 1 << 19, 1 << 19);
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        org.robolectric.Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        org.robolectric.Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // INTERNET and VALIDATED are both set on the active network's capabilities.
        org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the main looper until the condition holds (the stand-in answers on other threads). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds with a 25 ms sleep each, about 5 seconds of sleeping; idleMainLooper
        // runs the tasks already due without moving the clock.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
        // One last idle and check after the loop, so a condition met in the final round still
        // passes.
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /**
     * Returns the future at once without waiting; the caller decides how long to wait.
     */
    public static <T> CompletableFuture<T> call(java.util.function.Consumer<BaseRepository.OnResponseListener<T>> request) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        request.accept(new BaseRepository.OnResponseListener<T>() {
            @Override public void onSuccess(T data) { f.complete(data); }
            @Override public void onError(int code, String message) { f.completeExceptionally(new AssertionError(code + " " + message)); }
        });
        return f;
    }
}
