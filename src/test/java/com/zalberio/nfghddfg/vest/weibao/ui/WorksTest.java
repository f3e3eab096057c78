/*
 * Robolectric tests of the weibao works and result screens, run against the stub backend that
 * WbSession starts. Each test first logs in a fresh device through WbSession.login. Where a test
 * needs works, it saves the pay popup data and makes creations through PublicRepository, polling
 * each one until it reports success. The tests then drive the activities and read toasts, dialogs,
 * button states and the content resolver's inserts. WbSession.call and idleUntil run the main
 * looper while they wait, which Retrofit's answers need under instrumentedPackages = "retrofit2".
 */
package com.zalberio.nfghddfg.vest.weibao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespMapVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjMakeModuleRespAPPVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO;
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QWACreationResultActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.WWAWorksCollectionActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.MembershipPopupDialog;
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager;
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Works list -> result: a non-member meets the result-cover paywall (save and share wait); a member is spared it, saves and shares. A result of several images is saved whole. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "retrofit2", qualifiers = "w411dp-h3000dp")
public class WorksTest {

    @Test
    public void workOpensItsResult() throws Exception {
        WbSession.login();
        PublicRepository repo = new PublicRepository();
        PayPopManager.getInstance().savePayPopData(WbSession.<SzkjGoodsPayPopRespMapVO>call(repo::getPayPopList)); // as the splash leaves it
        // Starts one creation; its getResult() is the id that queryMakeModule is polled with
        // below.
        SzkjMakeModuleRespAPPVO made = WbSession.call(l -> repo.makeModule(11003, 0, null, l));
        // Each round is a full request whose waiting happens inside WbSession.call; the loop ends
        // once the work is finished, so the works list has a work to open.
        while (!WbSession.<SzkjMakeModuleRespAPPVO>call(l -> repo.queryMakeModule(made.getResult(), l)).isSuccess()) { }

        WWAWorksCollectionActivity works = Robolectric.buildActivity(WWAWorksCollectionActivity.class).setup().get();
        RecyclerView list = works.findViewById(R.id.recyclerView);
        // The first row is bound only after the list's request has answered on the main looper.
        WbSession.idleUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The intent is kept and used twice below: to open the page for a non-member and again for
        // a member.
        Intent toResult = WbSession.next(works, QWACreationResultActivity.class);

        QWACreationResultActivity paywalled = Robolectric.buildActivity(QWACreationResultActivity.class, toResult).setup().get();
        // The paywall opens after the page has loaded, so the test waits for it rather than
        // checking at once.
        WbSession.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MembershipPopupDialog && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(paywalled.findViewById(R.id.btnSave).isEnabled());
        assertFalse(paywalled.findViewById(R.id.btnShare).isEnabled());
        // Dismissed so that it does not count as a dialog shown to the member later.
        ShadowDialog.getLatestDialog().dismiss();

        WbSession.<Boolean>call(l -> repo.redeemCode("VIP2024", l));
        boolean[] member = {false};
        // Refreshes the cached user info so that the page built below sees the membership; if
        // onError is called, member stays false and idleUntil fails with "timed out".
        UserInfoManager.Companion.getInstance().refreshUserInfo(new UserInfoManager.UserInfoCallback() {
            @Override public void onSuccess(SzkjUserRespAPPVO user) { member[0] = true; }
            @Override public void onError(int code, String message) { }
        });
        WbSession.idleUntil(() -> member[0]);
        // Baseline for the last assertion: the member's page must show no new dialog, and in
        // particular no paywall.
        int dialogs = ShadowDialog.getShownDialogs().size();
        QWACreationResultActivity result = Robolectric.buildActivity(QWACreationResultActivity.class, toResult).setup().get();
        // tap sleeps 600 ms first, so the click throttle lets this click through.
        WbSession.tap(result.findViewById(R.id.btnSave));
        WbSession.idleUntil(() -> "图片已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        // The saved picture was inserted into the shared images collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(result.getContentResolver()).getInsertStatements().get(0).getUri());
        WbSession.tap(result.findViewById(R.id.btnShare));
        WbSession.idleUntil(() -> shadowOf(result).peekNextStartedActivity() != null);
        // Share goes through the system chooser, not straight to one app.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(result).getNextStartedActivity().getAction());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    /** The works tab shows a full first page; when the next page fails (the session has expired) those works stay on screen. */
    @Test
    public void failedNextPageKeepsTheWorksShown() throws Exception {
        WbSession.login();
        PublicRepository repo = new PublicRepository();
        PayPopManager.getInstance().savePayPopData(WbSession.<SzkjGoodsPayPopRespMapVO>call(repo::getPayPopList));
        // With a full page of 20 works, the tab treats more as possible, so loadWorkData(false)
        // asks for a next page.
        for (int i = 0; i < 20; i++) { // the tab asks for 20 a page
            SzkjMakeModuleRespAPPVO made = WbSession.call(l -> repo.makeModule(11003, 0, null, l));
            while (!WbSession.<SzkjMakeModuleRespAPPVO>call(l -> repo.queryMakeModule(made.getResult(), l)).isSuccess()) { }
        }
        com.zalberio.nfghddfg.vest.weibao.base.MainActivity main = Robolectric.buildActivity(com.zalberio.nfghddfg.vest.weibao.base.MainActivity.class).setup().get();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_work);
        // The fragment is looked up by the tag "work", under which the shell adds it when that tab
        // is selected.
        com.zalberio.nfghddfg.vest.weibao.ui.fragment.QQWorkFragment work = (com.zalberio.nfghddfg.vest.weibao.ui.fragment.QQWorkFragment) main.getSupportFragmentManager().findFragmentByTag("work");
        RecyclerView list = work.requireView().findViewById(R.id.recyclerView);
        // Waits until the first page is shown, with at least 20 rows.
        WbSession.idleUntil(() -> list.getVisibility() == android.view.View.VISIBLE && list.getAdapter().getItemCount() >= 20);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // the shell's delayed points refresh starts
        WbSession.idleUntil(UserInfoManager.Companion.getInstance()::hasCachedUserInfo); // and has answered
        com.zalberio.nfghddfg.vest.weibao.utils.MMKVManager.setUserAccessToken("expired");
        work.loadWorkData(false); // as scrolling to the end does
        // String.valueOf turns a missing toast into the text "null", which keeps startsWith from
        // failing on null.
        WbSession.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("加载失败"));
        assertEquals(android.view.View.VISIBLE, list.getVisibility());
        // A failed next page must not switch the tab to its empty state while works are listed.
        assertEquals(android.view.View.GONE, work.requireView().findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void severalImagesAreSavedTogether() throws Exception {
        WbSession.login();
        String server = stubserver.BackendServer.ensureStarted();
        // Builds the result page's intent by hand with two image URLs, without going through the
        // works list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QWACreationResultActivity.class)
                .putExtra("result_type", 2).putExtra("is_points_created", true)
                .putStringArrayListExtra("result_images", new ArrayList<>(Arrays.asList(server + "img/one.png", server + "img/two.png")));
        QWACreationResultActivity result = Robolectric.buildActivity(QWACreationResultActivity.class, intent).setup().get();
        WbSession.tap(result.findViewById(R.id.btnSave));
        WbSession.idleUntil(() -> "已保存2张图片到相册".equals(ShadowToast.getTextOfLatestToast()));
        // Only the combined toast may appear; a toast for one image would mean the two images were
        // saved separately.
        assertFalse(ShadowToast.showedToast("已保存1张图片到相册"));
        // Save is enabled again once both images are written.
        assertTrue(result.findViewById(R.id.btnSave).isEnabled());
        // One insert for each image.
        assertEquals(2, shadowOf(result.getContentResolver()).getInsertStatements().size());
    }
}
