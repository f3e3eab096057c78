package com.zalberio.nfghddfg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.VideoView;

import com.blankj.utilcode.util.DeviceUtils;
import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.base.BaseRepository;
import com.zalberio.nfghddfg.cache.AppSharedCache;
import com.zalberio.nfghddfg.network.RetrofitManager;
import com.zalberio.nfghddfg.repository.PublicRepository;
import com.zalberio.nfghddfg.ui.activity.TemplateDetailActivity;
import com.zalberio.nfghddfg.utils.MMKVManager;
import com.zalberio.nfghddfg.utils.PayPopManager;
import com.zalberio.nfghddfg.utils.SharedPreferencesManager;
import com.zalberio.nfghddfg.utils.TokenManager;
import com.zalberio.nfghddfg.utils.TokenRefreshManager;
import com.zalberio.nfghddfg.utils.UserInfoManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Shared by the creation-screen tests: the backend stand-in, the app's core set-up, device login, waiting. */
public final class UiTestSupport {
    /**
     * Runs the core part of DfnklieApplication.onCreate (stores, token, network at the stand-in) on a fresh device,
     * without the SDKs that the (final) DfnklieApplication also starts. Tests that use it run with
     * {@code @GraphicsMode(NATIVE)}: real bitmaps, and a sandbox of their own in which Retrofit is set up as below.
     */
    public static class CoreApp extends Application {
        @Override public void onCreate() {
            super.onCreate();
            stubserver.BackendServer.ensureStarted();
            SharedPreferencesManager.init(this);
            MMKVManager.init(this);
            AppSharedCache.init(this);
            TokenManager.INSTANCE.bootstrapFromMMKV();
            // Retrofit tells Android by java.vm.name; so told, it hands its callbacks to the main looper as on a device.
            String vm = System.getProperty("java.vm.name");
            System.setProperty("java.vm.name", "Dalvik");
            try {
                Class.forName("retrofit2.Platform");
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            } finally {
                System.setProperty("java.vm.name", vm);
            }
            RetrofitManager.init(this);
            // A new device each test (a new user at the stand-in): blankj would keep the last test's device id in memory.
            try {
                Field udid = DeviceUtils.class.getDeclaredField("udid");
                udid.setAccessible(true);
                udid.set(null, "9" + UUID.randomUUID().toString().replace("-", ""));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // The device: storage free, a validated network.
            ShadowStatFs.registerStats(getExternalFilesDir(null), 1 << 20, 1 << 19, 1 << 19);
            ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
            NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
            shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        }
    }

    /** The device login the app does when it has no token, and the pay-pop settings that the splash keeps. */
    public static void login() {
        com.zalberio.nfghddfg.utils.ClickUtils.INSTANCE.clearAllClickRecords(); // a fresh start, as in UiSession.login
        boolean[] ok = {false};
        TokenRefreshManager.refreshAsync((success, reason) -> { ok[0] = success; return kotlin.Unit.INSTANCE; });
        await(() -> ok[0]);
        PayPopManager.getInstance().savePayPopData(call(new PublicRepository()::getPayPopList));
    }

    /** 100 points that the test buys itself: an order it marks paid at the stand-in. */
    public static void earnPoints() {
        call((BaseRepository.OnResponseListener<String> answer) -> new PublicRepository().createOrder(1, 141, answer));
        stubserver.BackendServer.markOrderPaid(null);
    }

    /** Logs in, puts a face into the library at the stand-in and opens the template detail once it shows the face library. */
    public static TemplateDetailActivity detailWithFace(String templateId) {
        login();
        call((BaseRepository.OnResponseListener<Boolean> answer) -> new PublicRepository().addUserImg("face", stubserver.BackendServer.ensureStarted() + "img/face.png", answer));
        TemplateDetailActivity activity = detail(templateId);
        await(() -> activity.binding.rvFaceGallery.getAdapter() != null && activity.binding.rvFaceGallery.getAdapter().getItemCount() > 0);
        return activity;
    }

    /** Opens the template detail (its user info fetched afresh) once it shows the template. */
    public static TemplateDetailActivity detail(String templateId) {
        UserInfoManager.Companion.getInstance().clearCachedUserInfo();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemplateDetailActivity.class).putExtra("template_id", templateId);
        TemplateDetailActivity activity = Robolectric.buildActivity(TemplateDetailActivity.class, intent).setup().get();
        await(() -> activity.getTemplateDetail() != null);
        return activity;
    }

    /** Runs a repository call of the test's own and waits for the answer (null when it fails). */
    @SuppressWarnings("unchecked")
    public static <T> T call(Consumer<BaseRepository.OnResponseListener<T>> request) {
        Object[] answer = {null, false};
        request.accept(new BaseRepository.OnResponseListener<T>() {
            public void onSuccess(T data) { answer[0] = data; answer[1] = true; }
            public void onError(int code, String message) { answer[1] = true; }
        });
        await(() -> (Boolean) answer[1]);
        return (T) answer[0];
    }

    /** The next screen that the activity starts, once it has started one. */
    public static Intent nextStarted(Activity activity) {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper, its clock 100 ms on each round (the screens' delays and polling), until the condition holds. */
    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    /** A video result page (either skin's) plays an .mp4 URL, and what the stand-in serves there is an MP4 file. */
    public static void assertPlaysAVideo(Activity result) throws IOException {
        assertFalse(ShadowToast.showedToast("视频文件不可用"));
        String url = shadowOf((VideoView) result.findViewById(R.id.videoView)).getVideoURIString();
        assertTrue(url, url.endsWith(".mp4"));
        try (InputStream in = new URL(url).openStream()) {
            assertEquals("ftyp", new String(in.readNBytes(8), 4, 4, StandardCharsets.US_ASCII));
        }
    }
}
