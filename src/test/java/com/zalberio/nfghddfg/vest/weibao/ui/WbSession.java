package com.zalberio.nfghddfg.vest.weibao.ui;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.zalberio.nfghddfg.vest.weibao.model.AppAuthLoginRespVO;
import com.zalberio.nfghddfg.vest.weibao.network.RetrofitManager;
import com.zalberio.nfghddfg.vest.weibao.utils.LoginManager;
import com.zalberio.nfghddfg.vest.weibao.utils.MMKVManager;
import com.zalberio.nfghddfg.vest.weibao.utils.SharedPreferencesManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the weibao start leaves behind for its screens: its stores and network set up, a device login at the stand-in.
 * On a device Retrofit answers on the main thread (it picks that executor when the VM is Dalvik), and these screens
 * rely on it; the weibao tests run in their own sandbox (@Config instrumentedPackages = "retrofit2") where Retrofit
 * is made to pick it here too.
 */
public final class WbSession {
    static { stubserver.BackendServer.ensureStarted(); }

    public static void login() throws Exception {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        Application app = RuntimeEnvironment.getApplication();
        com.zalberio.nfghddfg.vest._base.VestConfig.INSTANCE.init(java.util.List.of(new com.zalberio.nfghddfg.vest.weibao.WeibaoVestSpec())); // as DfnklieApplication does
        com.blankj.utilcode.util.Utils.init(app);
        SharedPreferencesManager.init(app);
        MMKVManager.init(app);
        RetrofitManager.init(app);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.CAMERA);
        org.robolectric.shadows.ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1 << 20, 1 << 19, 1 << 19); // 2 GB free
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // a new device for each test, as a fresh install is: the LoginManager that an earlier test of this JVM made keeps that test's device id,
        // so a membership that the earlier test paid for would carry over
        java.lang.reflect.Field instance = LoginManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        CompletableFuture<AppAuthLoginRespVO> login = new CompletableFuture<>();
        LoginManager.getInstance(app).login(new LoginManager.LoginCallback() {
            @Override public void onSuccess(AppAuthLoginRespVO data) { login.complete(data); }
            @Override public void onFailure(String errorMsg) { login.completeExceptionally(new AssertionError(errorMsg)); }
        });
        idleUntil(login::isDone);
        login.get();
    }

    /** A gallery photo: a 800x800 picture in the app's cache. */
    public static Uri photo() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(224, 160, 128));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** A user's tap: ClickUtils lets one view id through once in 500 ms (wall clock), so it comes a moment after the last. */
    public static void tap(android.view.View view) throws InterruptedException {
        Thread.sleep(600);
        view.performClick();
    }

    /** The user agrees in the authorization dialog that the creation and face flows show first. */
    public static void agree() throws InterruptedException {
        idleUntil(() -> {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(com.zalberio.nfghddfg.R.id.btn_confirm) != null;
        });
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(com.zalberio.nfghddfg.R.id.btn_confirm).performClick();
    }

    /** Waits (running the main looper) until the page starts an activity of the class; returns its intent. */
    public static android.content.Intent next(android.app.Activity page, Class<?> target) throws InterruptedException {
        android.content.Intent[] found = {null};
        idleUntil(() -> {
            for (android.content.Intent i; found[0] == null && (i = Shadows.shadowOf(page).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    public static <T> T call(java.util.function.Consumer<com.zalberio.nfghddfg.vest.weibao.base.BaseRepository.OnResponseListener<T>> request) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        request.accept(new com.zalberio.nfghddfg.vest.weibao.base.BaseRepository.OnResponseListener<T>() {
            @Override public void onSuccess(T data) { f.complete(data); }
            @Override public void onError(int code, String message) { f.completeExceptionally(new AssertionError(code + " " + message)); }
        });
        idleUntil(f::isDone);
        return f.get();
    }

    /** Runs the main looper (and its delayed posts) until the condition holds; the stand-in answers on other threads. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
