package com.zalberio.nfghddfg.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.StandInTestRunner;
import com.zalberio.nfghddfg.ui.UiSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The shell shows its four tabs, Home loads its H5 page at the H5 host, and switching shows the Works and Mine tabs. */
@RunWith(StandInTestRunner.class)
public class MainShellTest {
    @Test
    public void tabsShowAndSwitch() throws Exception {
        UiSession.login();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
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
        UiSession.idleUntil(() -> !main.getSupportFragmentManager().findFragmentByTag("works").isHidden());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("home").isHidden());
        main.switchTabById("mine");
        UiSession.idleUntil(() -> !main.getSupportFragmentManager().findFragmentByTag("mine").isHidden());
        assertFalse(main.isFinishing());
        controller.pause().stop().destroy();
    }
}
