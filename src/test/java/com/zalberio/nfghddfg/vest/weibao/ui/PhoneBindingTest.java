/*
 * Walks phone binding from the profile's bind entry through the binding screen it starts. The test
 * requests a code, tries a wrong code, then tries the accepted one. The steps are ordered: the
 * agreement row is clicked before the code is sent, and the refused attempt must leave the page
 * open and start nothing before the second attempt is made on the same page.
 */
package com.zalberio.nfghddfg.vest.weibao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.EditText;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.base.MainActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZMyProfileActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZPhoneBindingActivity;
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** From the profile: a code is sent; a wrong code is refused (the screen stays); the sent code binds the phone and goes on to the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "retrofit2", qualifiers = "w411dp-h3000dp")
public class PhoneBindingTest {

    @Test
    public void codeThenBind() throws Exception {
        WbSession.login();
        QZMyProfileActivity profile = Robolectric.buildActivity(QZMyProfileActivity.class).setup().get();
        WbSession.tap(profile.findViewById(R.id.item_bind_layout));
        // The binding page is built from the very intent the profile started, so it receives the
        // same extras.
        QZPhoneBindingActivity page = Robolectric.buildActivity(QZPhoneBindingActivity.class, WbSession.next(profile, QZPhoneBindingActivity.class)).setup().get();
        ((EditText) page.findViewById(R.id.etPhoneNumber)).setText("13800138000");
        // The agreement row is clicked once, before the send button, so the code request is made
        // with the agreement ticked.
        page.findViewById(R.id.llAgreement).performClick();
        page.findViewById(R.id.tvSendCode).performClick();
        // The send button turning disabled is taken as the sign that the code request was
        // answered.
        WbSession.idleUntil(() -> !page.findViewById(R.id.tvSendCode).isEnabled());

        ((EditText) page.findViewById(R.id.etVerificationCode)).setText("000000");
        // 000000 is the wrong code in this scenario.
        page.findViewById(R.id.btnBind).performClick();
        // The sleep gives the bind request time to answer. idleUntil is then given a condition
        // that already holds, before the checks look for the outcome.
        Thread.sleep(500);
        WbSession.idleUntil(() -> true);
        // A refused code must start no activity and must not finish the page.
        assertNull(shadowOf(page).getNextStartedActivity());
        assertFalse(page.isFinishing());

        ((EditText) page.findViewById(R.id.etVerificationCode)).setText("123456");
        // The second attempt uses the code the test treats as the sent one. It must start
        // MainActivity and leave the bound number in the cached user info.
        page.findViewById(R.id.btnBind).performClick();
        WbSession.next(page, MainActivity.class);
        assertEquals("13800138000", UserInfoManager.Companion.getInstance().getCachedUserInfo().getTel());
    }
}
