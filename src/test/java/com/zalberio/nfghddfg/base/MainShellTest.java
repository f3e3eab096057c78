/*
 * Robolectric tests of the main shell and the screens and helpers it relies on, all under
 * StandInTestRunner so that requests reach the local backend. The shell tests log in through
 * UiSession and build MainActivity with an ActivityController. They wait until the fragment tagged
 * "home" exists, act, and then tear the activity down through pause, stop and destroy. Tab
 * fragments are looked up by tags equal to the tab ids that switchTabById takes, and shown()
 * narrows a list of them to those not hidden.
 */
package com.zalberio.nfghddfg.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.StandInTestRunner;
import com.zalberio.nfghddfg.ui.UiSession;
import com.zalberio.nfghddfg.ui.widget.CircleIndicatorView;
import com.zalberio.nfghddfg.utils.DialogDownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The shell shows its four tabs, Home loads its H5 page at the H5 host, and switching shows the Works and Mine tabs; recreated, it keeps one set of tabs. */
@RunWith(StandInTestRunner.class)
public class MainShellTest {
    @Test
    public void tabsShowAndSwitch() throws Exception {
        UiSession.login();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // idleUntil keeps running posted work until the condition holds, because the home tab may
        // be added only after more than one round of it.
        UiSession.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("home") != null);
        Menu menu = ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu();
        String[] titles = {"首页", "换脸", "作品", "我的"};
        for (int i = 0; i < titles.length; i++) {
            assertTrue(menu.getItem(i).isVisible());
            assertEquals(titles[i], menu.getItem(i).getTitle().toString());
        }
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("home");
        String url = shadowOf((WebView) home.requireView().findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(System.getProperty("app.h5.host") + "/home?appCode="));

        main.switchTabById("works");
        // Switching hides the previous tab instead of removing it, so the checks read isHidden on
        // fragments that all stay added.
        UiSession.idleUntil(() -> !main.getSupportFragmentManager().findFragmentByTag("works").isHidden());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("home").isHidden());
        main.switchTabById("mine");
        UiSession.idleUntil(() -> !main.getSupportFragmentManager().findFragmentByTag("mine").isHidden());
        assertFalse(main.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void recreateKeepsOneSetOfTabs() throws Exception {
        UiSession.login();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        UiSession.idleUntil(() -> controller.get().getSupportFragmentManager().findFragmentByTag("home") != null);
        // Leaving "mine" selected before recreating lets the later checks tell a restored
        // selection apart from the start tab.
        controller.get().switchTabById("mine");
        ShadowLooper.idleMainLooper();

        controller.recreate(); // as a rotation does: the restored tabs are reused, the start tab shows
        MainActivity main = controller.get();
        ShadowLooper.idleMainLooper();
        // Filtering by the tab container id leaves out any other fragment the manager holds. A
        // count of four means the restored tabs were reused, where a second set would make eight.
        List<Fragment> tabs = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getId() == R.id.nav_host_fragment).collect(Collectors.toList());
        assertEquals(4, tabs.size());
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        // Comparing with a one-element List.of requires exactly one tab to be shown. That tab must
        // be "face", and it must match the selected menu item.
        assertEquals(List.of(main.getSupportFragmentManager().findFragmentByTag("face")), shown(tabs));
        assertEquals(R.id.navigation_face, nav.getSelectedItemId());
        // Selecting through the navigation view, rather than through switchTabById, checks that
        // the view's listener still drives the recreated shell.
        nav.setSelectedItemId(R.id.navigation_works);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(main.getSupportFragmentManager().findFragmentByTag("works")), shown(tabs));
        controller.pause().stop().destroy();
    }

    @Test
    public void recreatedCategoryPagesKeepTheirTemplates() throws Exception {
        // The module id 7 is what the click below must pass on as the "template_id" extra, in its
        // string form "7".
        com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO module = new com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO();
        module.setId(7L);
        // A bare FragmentActivity hosts both pages, so the shell plays no part. commitNow adds
        // them before the recreate.
        ActivityController<androidx.fragment.app.FragmentActivity> controller = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, com.zalberio.nfghddfg.ui.fragment.BMWPhotoCategoryFragment.Companion.newInstance("写真", List.of(module)), "photo")
                .add(android.R.id.content, com.zalberio.nfghddfg.ui.fragment.BMWVideoCategoryFragment.Companion.newInstance("古风", List.of(module)), "video").commitNow();
        controller.recreate(); // as a rotation does: the system rebuilds each page from its arguments
        ShadowLooper.idleMainLooper();
        for (String page : new String[] {"photo", "video"}) {
            // controller.get() after recreate returns the new activity, so the pages found here
            // are the rebuilt ones.
            androidx.recyclerview.widget.RecyclerView list = controller.get().getSupportFragmentManager().findFragmentByTag(page).requireView().findViewById(R.id.recyclerView);
            // Position 0 is the one module passed in. The page name serves as the assertion
            // message, so a failure names the page.
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_first_image).performClick();
            assertEquals(page, "7", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("template_id"));
        }
    }

    @Test
    public void outsideLinkOfHomeTabOpensOutsideTheApp() throws Exception {
        UiSession.login();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        UiSession.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("home") != null);
        WebView webView = main.getSupportFragmentManager().findFragmentByTag("home").requireView().findViewById(R.id.webView);
        // The .example domain is reserved, so nothing can be fetched from it.
        Uri outside = Uri.parse("https://outside.example/page");
        // A main-frame GET with a user gesture, which is the shape of a tapped link.
        WebResourceRequest link = new WebResourceRequest() {
            @Override public Uri getUrl() { return outside; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // the outside page must not load in the tab, where the native bridge is
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        // Returning true alone is not enough: the link must also leave through an ACTION_VIEW
        // intent that carries the same Uri.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(outside, started.getData());
        controller.pause().stop().destroy();
    }

    @Test
    public void anUpdateIsDownloadedIntoTheAppsOwnFolder() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // A one-element array holds the result, because the anonymous listener can only capture
        // effectively final locals.
        java.io.File[] apk = new java.io.File[1];
        DialogDownloadManager download = new DialogDownloadManager(app, null);
        download.setOnDownloadListener(new DialogDownloadManager.OnDownloadListener() {
            @Override public void onDownloadComplete(java.io.File apkFile) { apk[0] = apkFile; }
            @Override public void onDownloadError(String error) { throw new AssertionError(error); }
        });
        // ensureStarted's result is joined with "img/update.apk", so it is the backend's base URL
        // ending in "/".
        download.startDownload(stubserver.BackendServer.ensureStarted() + "img/update.apk", "2");
        UiSession.idleUntil(() -> apk[0] != null);
        // no other app can swap the file before it is installed, and the installer's provider still reaches it
        assertTrue(apk[0].getPath(), apk[0].getPath().startsWith(app.getExternalFilesDir(null).getPath()));
        // getUriForFile throws IllegalArgumentException for a file outside the provider's
        // configured paths. Reaching the scheme check therefore shows that the provider covers
        // this folder.
        assertEquals("content", androidx.core.content.FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", apk[0]).getScheme());
    }

    @Test
    public void thePageIndicatorWidensForMorePages() throws Exception {
        android.app.Activity page = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        CircleIndicatorView dots = new CircleIndicatorView(page);
        // -2 is WRAP_CONTENT for both sides, so the view's width follows its content.
        page.setContentView(dots, new android.view.ViewGroup.LayoutParams(-2, -2));
        // Setting three first and then five checks that the width grows, not only that its first
        // size is right.
        dots.setCount(3);
        ShadowLooper.idleMainLooper();
        dots.setCount(5);
        ShadowLooper.idleMainLooper();
        // five bars of 24dp with four 12dp gaps
        assertEquals((int) (168 * page.getResources().getDisplayMetrics().density), dots.getWidth());
    }

    /**
     * Keeps the given order, so the List.of comparisons fail if more than one tab is visible.
     */
    private static List<Fragment> shown(List<Fragment> tabs) {
        return tabs.stream().filter(f -> !f.isHidden()).collect(Collectors.toList());
    }
}
