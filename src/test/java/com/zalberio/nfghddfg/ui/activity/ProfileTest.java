/*
 * Drives the profile screen under Robolectric against the test backend. redeemAndLogout redeems
 * codes through the redeem dialog, waits for membership and the VIP text to change, then logs out
 * and follows the splash back to the main screen. aSavedFaceIsUpdatedInPlace calls
 * PublicRepository directly. Both tests start with UiSession.login, and each UiSession.idleUntil
 * runs the looper until its condition holds, because server answers arrive asynchronously. The
 * redeem helper resets the toast record before each attempt, so the toast it returns belongs to
 * that code alone.
 */
package com.zalberio.nfghddfg.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.StandInTestRunner;
import com.zalberio.nfghddfg.base.MainActivity;
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO;
import com.zalberio.nfghddfg.repository.PublicRepository;
import com.zalberio.nfghddfg.ui.UiSession;
import com.zalberio.nfghddfg.utils.TokenManager;
import com.zalberio.nfghddfg.utils.UserInfoManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A wrong redeem code shows the stand-in's error, a held one makes the user a member; logout clears the token and opens the splash, which logs in afresh and opens the main screen. */
@RunWith(StandInTestRunner.class)
public class ProfileTest {
    @Test
    public void redeemAndLogout() throws Exception {
        UiSession.login();
        MFCMyProfileActivity page = Robolectric.buildActivity(MFCMyProfileActivity.class).setup().get();
        // Order matters: the rejected code runs first, so the user is still not a member when the
        // valid code is tried.
        assertEquals("兑换失败：兑换码无效", redeem(page, "NOPE"));
        assertEquals("兑换成功", redeem(page, "VIPWEEK"));
        // There are two separate waits, first for the member flag in UserInfoManager and then for
        // the page's VIP text, which must end in a date written as four, two and two digits.
        UiSession.idleUntil(() -> UserInfoManager.Companion.getInstance().isActiveMember());
        UiSession.idleUntil(() -> ((TextView) page.findViewById(R.id.tv_vip_desc)).getText().toString().matches("会员有效期至 \\d{4}-\\d{2}-\\d{2}"));

        // The settings icon opens a confirm dialog, and tapping its confirm button is the logout;
        // the button is found in the latest dialog Robolectric recorded.
        page.findViewById(R.id.iv_setting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        // peek only polls and leaves the intent queued, so the get on the next line still returns
        // it.
        UiSession.idleUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(MFCSplashActivity.class.getName(), next.getComponent().getClassName());
        // After logout the token must be empty, which shows that logout cleared it as well as
        // navigating.
        assertTrue(TokenManager.getUserAccessToken().isEmpty());

        // The splash is built from the exact intent that logout sent; the agreement checkbox is
        // ticked before agree is tapped.
        MFCSplashActivity splash = Robolectric.buildActivity(MFCSplashActivity.class, next).setup().get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        privacy.findViewById(R.id.ll_agreement_checkbox).performClick();
        privacy.findViewById(R.id.btn_agree).performClick();
        UiSession.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSavedFaceIsUpdatedInPlace() throws Exception {
        UiSession.login();
        // UiSession.call turns each callback-style repository method into a future, and every get
        // waits at most 10 seconds.
        PublicRepository repo = new PublicRepository();
        // The image URL is the app.api.host system property followed by img/face.png, and the same
        // string is passed for both URL arguments of addUserImg.
        String url = System.getProperty("app.api.host") + "img/face.png";
        UiSession.<Boolean>call(l -> repo.addUserImg(url, url, l)).get(10, TimeUnit.SECONDS);
        List<SzkjUserImgRespAPPVO> faces = UiSession.<List<SzkjUserImgRespAPPVO>>call(repo::getFaceLibraryList).get(10, TimeUnit.SECONDS);
        // The newly added face is taken as the last entry of the list; an empty list would throw
        // here.
        Long id = faces.get(faces.size() - 1).getId();
        UiSession.<Boolean>call(l -> repo.updateUserImg(id, url, url + "?v=2", l)).get(10, TimeUnit.SECONDS);
        faces = UiSession.<List<SzkjUserImgRespAPPVO>>call(repo::getFaceLibraryList).get(10, TimeUnit.SECONDS);
        // The face is found again by id rather than by position; get throws if no entry has that
        // id any more.
        assertEquals(url + "?v=2", faces.stream().filter(f -> id.equals(f.getId())).findFirst().get().getUrl());
    }

    private static String redeem(MFCMyProfileActivity page, String code) throws Exception {
        // After the reset, getTextOfLatestToast stays null until this redeem's own toast appears,
        // which is what the wait below polls for.
        ShadowToast.reset();
        Thread.sleep(600); // the screen ignores a second tap within 500 ms
        page.findViewById(R.id.item_redeem_code).performClick();
        // The dialog is taken as the latest one shown, so it must be the one the redeem item just
        // opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_redeem_code)).setText(code);
        dialog.findViewById(R.id.btn_redeem).performClick();
        UiSession.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
