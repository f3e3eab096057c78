/*
 * Robolectric tests of weibao's MainActivity, its bottom navigation and the home page's JavaScript
 * bridge, plus the QZMoreTemplateActivity and category pages reached from it. Each test logs in
 * through WbSession, and the MainActivity tests also fetch the pay-pop list and hand it to
 * PayPopManager before the activity is built. Tab fragments are found through the FragmentManager
 * by the tags video, photo, play and mine. Started activities are read from the Robolectric
 * shadow, mostly through next, which idles the main looper first. The recreation tests check that
 * one set of tab fragments remains and that category pages still lead to their templates.
 */
package com.zalberio.nfghddfg.vest.weibao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.base.MainActivity;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespMapVO;
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.BannerCollectionActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.EnlargeActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZMoreTemplateActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.TemplateDetailActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.HomeH5Fragment;
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.stream.Collectors;

/** Weibao's MainActivity: its five tabs once tabList has come; the home page's bridge opens detail, more templates, a collection, the magnifier and tabs, other pages are refused; recreated, it keeps one set of tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "retrofit2")
public class WeibaoMainTabsTest {
    /**
     * The bridge is reached through the object registered on the WebView under the name Android,
     * and its methods are called directly, as page script would call them.
     */
    @Test
    public void tabsAndHomeBridge() throws Exception {
        WbSession.login();
        // Pay-pop data is stored before MainActivity is built; WbSession.call keeps the looper
        // running until getPayPopList answers and fails the test on an error.
        PayPopManager.getInstance().savePayPopData(WbSession.<SzkjGoodsPayPopRespMapVO>call(new PublicRepository()::getPayPopList));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu tabs = ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu();
        // The play tab's title becomes 图片 only once tabList has arrived, so this serves as the
        // sign that the tabs are filled in.
        WbSession.idleUntil(() -> "图片".contentEquals(tabs.findItem(R.id.navigation_play).getTitle()));
        assertEquals(5, tabs.size());
        // face swap: QQVideoBFragment's pages are the categories of tabList's first tab (101, 102)
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_photo);
        androidx.viewpager2.widget.ViewPager2 faces = main.getSupportFragmentManager().findFragmentByTag("photo").requireView().findViewById(R.id.viewPager);
        // Two pages, one for each of the categories 101 and 102; they arrive asynchronously, so
        // the count is polled.
        WbSession.idleUntil(() -> faces.getAdapter() != null && faces.getAdapter().getItemCount() == 2);

        HomeH5Fragment home = (HomeH5Fragment) main.getSupportFragmentManager().findFragmentByTag("video");
        WebView web = home.requireView().findViewById(R.id.webView);
        HomeH5Fragment.HomeH5JSInterface page = (HomeH5Fragment.HomeH5JSInterface) shadowOf(web).getJavascriptInterface("Android");
        // module: followed by a template id opens TemplateDetailActivity.
        page.handleAction("module:11001");
        assertEquals(TemplateDetailActivity.class.getName(), next(main).getComponent().getClassName());
        // category with an id opens more templates; the extras checked below default to 0, so a
        // missing tabId or selectedCategoryId fails instead of matching by chance.
        page.navigate("category", "101");
        Intent more = next(main);
        assertEquals(QZMoreTemplateActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(1L, more.getLongExtra("tabId", 0)); // tabList's first tab
        assertEquals(101L, more.getLongExtra("selectedCategoryId", 0));
        // that screen as the page opens it lists 写真's templates; its all-tabs overlay opens from its button and a pick shows 古风's
        QZMoreTemplateActivity moreTemplates = Robolectric.buildActivity(QZMoreTemplateActivity.class, more).setup().visible().get();
        // Two templates once 写真's list has loaded; the pick in the overlay below narrows the list
        // to the single 古风 template.
        androidx.recyclerview.widget.RecyclerView templates = moreTemplates.findViewById(R.id.recyclerView);
        WbSession.idleUntil(() -> templates.getAdapter().getItemCount() == 2);
        // WbSession.tap and not performClick, because these clicks are throttled by wall-clock
        // time and a quick second click would be dropped.
        WbSession.tap(moreTemplates.findViewById(R.id.ivMoreTab));
        android.widget.GridView allTabs = moreTemplates.findViewById(R.id.gvAllTabs);
        // The overlay lists two tab entries; picking the second must both switch the list and
        // close the overlay, which the isShown check below confirms.
        WbSession.idleUntil(() -> allTabs.isShown() && allTabs.getChildCount() == 2);
        WbSession.tap(allTabs.getChildAt(1));
        // Both conditions together, since a bound first holder on its own could still belong to
        // the earlier list of two.
        WbSession.idleUntil(() -> templates.findViewHolderForAdapterPosition(0) != null && templates.getAdapter().getItemCount() == 1);
        assertEquals("古风换装", ((TextView) templates.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_title)).getText().toString());
        assertFalse(allTabs.isShown());
        // normalcollect: with an id opens BannerCollectionActivity, and local:enlarge opens
        // EnlargeActivity.
        page.handleAction("normalcollect:11001");
        assertEquals(BannerCollectionActivity.class.getName(), next(main).getComponent().getClassName());
        page.handleAction("local:enlarge");
        assertEquals(EnlargeActivity.class.getName(), next(main).getComponent().getClassName());
        // tab: with a tab key switches the bottom navigation instead of starting an activity;
        // net_watermark selects the play tab.
        page.handleAction("tab:net_watermark");
        assertEquals(R.id.navigation_play, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        // Idles so the fragment transaction that shows the play tab is done before its hidden
        // state is read.
        ShadowLooper.idleMainLooper();
        assertFalse(main.getSupportFragmentManager().findFragmentByTag("play").isHidden());

        // Neither of these two actions may start an activity; next returns null when nothing was
        // started.
        page.handleAction("web:other.example/page");
        page.handleAction("module:11001");
        assertNull(next(main));
    }

    /**
     * Recreating after a switch to the mine tab must neither duplicate the five tab fragments nor
     * keep mine on screen.
     */
    @Test
    public void recreateKeepsOneSetOfTabs() throws Exception {
        WbSession.login();
        PayPopManager.getInstance().savePayPopData(WbSession.<SzkjGoodsPayPopRespMapVO>call(new PublicRepository()::getPayPopList));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationView) controller.get().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_mine);
        ShadowLooper.idleMainLooper();

        controller.recreate(); // as a rotation does: the restored tabs are reused, the home tab shows
        MainActivity main = controller.get();
        ShadowLooper.idleMainLooper();
        // Collects every fragment in nav_host_fragment; a second set added on recreation would
        // make this list longer than five.
        List<Fragment> tabs = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getId() == R.id.nav_host_fragment).collect(Collectors.toList());
        assertEquals(5, tabs.size());
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        // Only the home fragment may be visible: shown keeps the unhidden ones, so a duplicate or
        // a leftover mine tab would appear in the list.
        assertEquals(List.of(main.getSupportFragmentManager().findFragmentByTag("video")), shown(tabs));
        assertEquals(R.id.navigation_video, nav.getSelectedItemId());
        // A switch after recreation must hide home and show only mine, which shows that the
        // navigation drives the restored fragments.
        nav.setSelectedItemId(R.id.navigation_mine);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(main.getSupportFragmentManager().findFragmentByTag("mine")), shown(tabs));
        controller.pause().stop().destroy();
    }

    /**
     * Each category page holds one module with id 7; after recreation, tapping its first image
     * must still start an activity whose template_id extra is 7.
     */
    @Test
    public void recreatedCategoryPagesKeepTheirTemplates() throws Exception {
        WbSession.login();
        com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO module = new com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO();
        module.setId(7L);
        // A bare FragmentActivity hosts both pages, so only the pages' own state carries them
        // through recreation.
        ActivityController<androidx.fragment.app.FragmentActivity> controller = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, com.zalberio.nfghddfg.vest.weibao.ui.fragment.QQPhotoCategoryFragment.Companion.newInstance("写真", List.of(module)), "photo")
                .add(android.R.id.content, com.zalberio.nfghddfg.vest.weibao.ui.fragment.QQVideoCategoryFragment.Companion.newInstance("古风", List.of(module)), "video").commitNow();
        controller.recreate(); // as a rotation does: the system rebuilds each page from its arguments
        ShadowLooper.idleMainLooper();
        for (String page : new String[] {"photo", "video"}) {
            androidx.recyclerview.widget.RecyclerView list = controller.get().getSupportFragmentManager().findFragmentByTag(page).requireView().findViewById(R.id.recyclerView);
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_first_image).performClick();
            // page is the assertion message, so a failure names which of the two pages lost its
            // module.
            assertEquals(page, "7", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("template_id"));
        }
    }

    /**
     * Returns the tab fragments that are not hidden, keeping their list order.
     */
    private static List<Fragment> shown(List<Fragment> tabs) {
        return tabs.stream().filter(f -> !f.isHidden()).collect(Collectors.toList());
    }

    /** Coming back to the face-swap tab reloads its categories; a tap on a category then still counts once. */
    @Test
    public void categoryTapCountsOnceAfterReturningToFaceSwap() throws Exception {
        WbSession.login();
        PayPopManager.getInstance().savePayPopData(WbSession.<SzkjGoodsPayPopRespMapVO>call(new PublicRepository()::getPayPopList));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        WbSession.idleUntil(() -> "图片".contentEquals(nav.getMenu().findItem(R.id.navigation_play).getTitle()));
        nav.setSelectedItemId(R.id.navigation_photo);
        android.view.View photo = main.getSupportFragmentManager().findFragmentByTag("photo").requireView();
        androidx.viewpager2.widget.ViewPager2 faces = photo.findViewById(R.id.viewPager);
        WbSession.idleUntil(() -> faces.getAdapter() != null && faces.getAdapter().getItemCount() == 2);
        // Two round trips to the video tab and back; each return must give the ViewPager a new
        // adapter that again has the two categories.
        for (int visit = 0; visit < 2; visit++) {
            Object before = faces.getAdapter();
            nav.setSelectedItemId(R.id.navigation_video);
            ShadowLooper.idleMainLooper();
            nav.setSelectedItemId(R.id.navigation_photo);
            // The identity check against the previous adapter shows that a reload took place, not
            // just that the old pages are still there.
            WbSession.idleUntil(() -> faces.getAdapter() != before && faces.getAdapter().getItemCount() == 2);
        }
        com.google.android.material.tabs.TabLayout categories = photo.findViewById(R.id.tabLayout);
        // Baseline of logged category clicks taken right before the tap.
        int tracked = categoryClicks();
        categories.getTabAt(1).view.performClick();
        assertEquals(1, categories.getSelectedTabPosition());
        // One tap must add exactly one click_type=category entry, even after the two reloads.
        assertEquals(1, categoryClicks() - tracked);
    }

    /**
     * Counts Umeng-tagged lines in ShadowLog whose message contains click_type=category.
     */
    private static int categoryClicks() {
        return (int) org.robolectric.shadows.ShadowLog.getLogsForTag("Umeng").stream()
                .filter(l -> l.msg.contains("click_type=category")).count();
    }

    @Test
    public void moreTemplatesShowTheTabPickedWhileTheFirstLoads() throws Exception {
        WbSession.login();
        Intent more = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), QZMoreTemplateActivity.class)
                .putExtra("tabId", 1L).putExtra("selectedCategoryId", 101L);
        org.robolectric.android.controller.ActivityController<QZMoreTemplateActivity> controller =
                Robolectric.buildActivity(QZMoreTemplateActivity.class, more).create().start().postCreate(null).resume();
        QZMoreTemplateActivity moreTemplates = controller.get();
        com.google.android.material.tabs.TabLayout categories = moreTemplates.findViewById(R.id.tabLayout);
        androidx.recyclerview.widget.RecyclerView templates = moreTemplates.findViewById(R.id.recyclerView);
        ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper()); // one task at a time: 写真's templates are still on their way
        // Runs main-looper tasks one at a time until both category tabs exist, sleeping 2 ms when
        // none is queued, for at most 5000 rounds; idling the whole looper would also deliver 写真's
        // templates before the pick.
        for (int i = 0; i < 5000 && categories.getTabCount() != 2; i++) {
            if (looper.isIdle()) Thread.sleep(2); else looper.runOneTask();
        }
        assertEquals(2, categories.getTabCount());
        categories.getTabAt(1).view.performClick(); // the user picks 古风 at once
        // Made visible only after the pick, so the list is first laid out after the tab has
        // changed.
        controller.visible();
        WbSession.idleUntil(() -> templates.findViewHolderForAdapterPosition(0) != null);
        // Idles once more so any late answer for 写真 is also handled before the count is checked.
        ShadowLooper.idleMainLooper();
        // A single 古风 template shows that the late 写真 answer did not replace the list of the tab
        // the user picked.
        assertEquals(1, templates.getAdapter().getItemCount());
        assertEquals("古风换装", ((TextView) templates.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_title)).getText().toString());
    }

    /**
     * Idles first so starts that were posted to the looper are recorded; returns null when nothing
     * was started.
     */
    private static Intent next(MainActivity main) {
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivity();
    }
}
