/*
 * Checks which fragment GuardCheckinActivity puts into its fragmentContainer according to the user
 * held by UserInfoManager. A user who never was a member gets GuardCheckinFragment, and after a
 * redeemed code and refreshed user info the page shows GuardCheckinH5Fragment. The second test
 * stops the page before its user-info request answers, then checks that a fragment still appears
 * after restart. Both tests use WbSession for login, server calls and looper waits.
 */
package com.zalberio.nfghddfg.vest.weibao.ui;

import android.app.Application;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO;
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.GuardCheckinActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.GuardCheckinFragment;
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.GuardCheckinH5Fragment;
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Guard check-in: the pay page for a user who never was a member, the H5 page once wasvip is 1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "retrofit2", qualifiers = "w411dp-h3000dp")
public class GuardCheckinTest {

    @Test
    public void payPageThenH5PageAfterMembership() throws Exception {
        WbSession.login();
        ActivityController<GuardCheckinActivity> controller = Robolectric.buildActivity(GuardCheckinActivity.class).setup();
        GuardCheckinActivity page = controller.get();
        WbSession.idleUntil(() -> page.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof GuardCheckinFragment);

        // The code is redeemed directly through the repository. The user info is then refreshed
        // explicitly and awaited, so the cached user holds the new state.
        WbSession.<Boolean>call(l -> new PublicRepository().redeemCode("VIP2024", l));
        boolean[] refreshed = {false};
        UserInfoManager.Companion.getInstance().refreshUserInfo(new UserInfoManager.UserInfoCallback() {
            @Override public void onSuccess(SzkjUserRespAPPVO user) { refreshed[0] = true; }
            @Override public void onError(int code, String message) { }
        });
        WbSession.idleUntil(() -> refreshed[0]);
        // The test expects the pause and resume cycle to make the page pick its fragment again
        // from the refreshed user.
        controller.pause().resume();
        WbSession.idleUntil(() -> page.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof GuardCheckinH5Fragment);
    }

    @Test
    public void userInfoThatArrivesAfterTheUserLeftStillShowsThePageOnReturn() throws Exception {
        WbSession.login();
        UserInfoManager.Companion.getInstance().release(); // no fetch that an earlier screen left running
        UserInfoManager users = UserInfoManager.Companion.getInstance();
        // The page asks for the user info and the user leaves before it comes (no looper turn in between).
        ActivityController<GuardCheckinActivity> controller = Robolectric.buildActivity(GuardCheckinActivity.class)
                .create().start().postCreate(null).resume();
        // Stopping straight after resume, with no looper turn, leaves the user-info request in
        // flight while the page is stopped.
        controller.pause().stop();
        GuardCheckinActivity page = controller.get();
        // The cache filling shows the answer arrived while the page was stopped.
        WbSession.idleUntil(() -> users.getCachedUserInfo() != null);
        // Restarting and resuming must fill the container from the info that came in meanwhile.
        controller.restart().resume();
        WbSession.idleUntil(() -> page.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) != null);
        // Releasing again keeps this test's manager state away from later tests.
        users.release();
    }
}
