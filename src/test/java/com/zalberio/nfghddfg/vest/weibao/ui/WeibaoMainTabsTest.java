package com.zalberio.nfghddfg.vest.weibao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.StandInTestRunner;
import com.zalberio.nfghddfg.ui.UiSession;
import com.zalberio.nfghddfg.vest.weibao.MagicicApplicationWeibao;
import com.zalberio.nfghddfg.vest.weibao.base.MainActivity;
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository;
import com.zalberio.nfghddfg.vest.weibao.model.AppAuthLoginRespVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespMapVO;
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository;
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZMoreTemplateActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.TemplateDetailActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.HomeH5Fragment;
import com.zalberio.nfghddfg.vest.weibao.utils.TokenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Weibao's MainActivity: the home page's bridge opens template detail, more templates (under tabList's first tab) and tabs; other pages are refused. */
@RunWith(StandInTestRunner.class)
@Config(application = MagicicApplicationWeibao.class)
public class WeibaoMainTabsTest {
    @Test
    public void tabsAndHomeBridge() throws Exception {
        // what the splash leaves behind: a device login and payPop's data (viewType 1)
        PublicRepository repo = new PublicRepository();
        TokenManager.setUserAccessToken(this.<AppAuthLoginRespVO>wb(repo::login).getAccessToken());
        PayPopManager.getInstance().savePayPopData(this.<SzkjGoodsPayPopRespMapVO>wb(repo::getPayPopList));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        HomeH5Fragment home = (HomeH5Fragment) main.getSupportFragmentManager().findFragmentByTag("video");
        WebView web = home.requireView().findViewById(R.id.webView);
        HomeH5Fragment.HomeH5JSInterface page = (HomeH5Fragment.HomeH5JSInterface) shadowOf(web).getJavascriptInterface("Android");

        page.handleAction("module:11001");
        assertEquals(TemplateDetailActivity.class.getName(), next(main).getComponent().getClassName());
        // a category opens the more-templates page under the first tab of MainActivity's tabList (id 1)
        Intent[] more = {null};
        UiSession.idleUntil(() -> { page.navigate("category", "101"); more[0] = next(main); return more[0].getLongExtra("tabId", 0) == 1L; });
        assertEquals(QZMoreTemplateActivity.class.getName(), more[0].getComponent().getClassName());
        assertEquals(101L, more[0].getLongExtra("selectedCategoryId", 0));
        page.handleAction("tab:net_watermark");
        assertEquals(R.id.navigation_play, nav.getSelectedItemId());
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertFalse(main.getSupportFragmentManager().findFragmentByTag("play").isHidden());

        page.handleAction("web:other.example/page");
        page.handleAction("module:11001");
        assertNull(next(main));
    }

    private <T> T wb(java.util.function.Consumer<BaseRepository.OnResponseListener<T>> request) throws Exception {
        java.util.concurrent.CompletableFuture<T> f = new java.util.concurrent.CompletableFuture<>();
        request.accept(new BaseRepository.OnResponseListener<T>() {
            public void onSuccess(T data) { f.complete(data); }
            public void onError(int code, String message) { f.completeExceptionally(new AssertionError(message)); }
        });
        return f.get(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static Intent next(MainActivity main) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivity();
    }
}
