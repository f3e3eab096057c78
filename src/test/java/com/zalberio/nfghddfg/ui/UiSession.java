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
        com.blankj.utilcode.util.Utils.init(app);
        com.zalberio.nfghddfg.utils.SharedPreferencesManager.init(app);
        MMKVManager.init(app);
        RetrofitManager.init(app);
        CompletableFuture<AppAuthLoginRespVO> login = new CompletableFuture<>();
        LoginManager.getInstance(app).login(new LoginManager.LoginCallback() {
            @Override public void onSuccess(AppAuthLoginRespVO data) { login.complete(data); }
            @Override public void onFailure(String errorMsg) { login.completeExceptionally(new AssertionError(errorMsg)); }
        });
        login.get(10, TimeUnit.SECONDS);
        PayPopManager.getInstance().savePayPopData(
                UiSession.<SzkjGoodsPayPopRespMapVO>call(new PublicRepository()::getPayPopList).get(10, TimeUnit.SECONDS));
    }

    /** Runs the main looper until the condition holds (the stand-in answers on other threads). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    public static <T> CompletableFuture<T> call(java.util.function.Consumer<BaseRepository.OnResponseListener<T>> request) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        request.accept(new BaseRepository.OnResponseListener<T>() {
            @Override public void onSuccess(T data) { f.complete(data); }
            @Override public void onError(int code, String message) { f.completeExceptionally(new AssertionError(code + " " + message)); }
        });
        return f;
    }
}
