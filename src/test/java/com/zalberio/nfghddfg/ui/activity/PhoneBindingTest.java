/*
 * Checks phone binding against the backend. pageWithCodeSent logs in, enters the number, ticks the
 * agreement and requests a code. The tests then enter a wrong code and the accepted one. A refusal
 * must start no activity, while success must start one and cache the number as the user's phone.
 */
package com.zalberio.nfghddfg.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.StandInTestRunner;
import com.zalberio.nfghddfg.ui.UiSession;
import com.zalberio.nfghddfg.utils.UserInfoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** A wrong code is refused (nothing is stored, the screen stays); the stand-in's code binds the phone and moves on. */
@RunWith(StandInTestRunner.class)
public class PhoneBindingTest {
    @Test
    public void codeThenBind() throws Exception {
        MFCPhoneBindingActivity page = pageWithCodeSent();

        ((EditText) page.findViewById(R.id.etVerificationCode)).setText("000000");
        page.findViewById(R.id.btnBind).performClick();
        // A refused code starts nothing the test can wait for, so it sleeps 500 ms and then calls
        // idleUntil with a condition that holds at once.
        Thread.sleep(500);
        UiSession.idleUntil(() -> true);
        assertNull(shadowOf(page).getNextStartedActivity());

        ((EditText) page.findViewById(R.id.etVerificationCode)).setText("123456");
        page.findViewById(R.id.btnBind).performClick();
        UiSession.idleUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        assertNotNull(shadowOf(page).getNextStartedActivity());
        // The cached user info must now carry the number typed in pageWithCodeSent.
        assertEquals("13800138000", UserInfoManager.Companion.getInstance().getCachedUserInfo().getTel());
    }

    @Test
    public void aWrongCodeTellsTheUser() throws Exception {
        MFCPhoneBindingActivity page = pageWithCodeSent();
        // Resetting toasts keeps earlier ones from satisfying the wait on the error text.
        ShadowToast.reset();

        ((EditText) page.findViewById(R.id.etVerificationCode)).setText("000000");
        page.findViewById(R.id.btnBind).performClick();
        UiSession.idleUntil(() -> "绑定失败: 验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    /** Logs in, opens the binding page and asks for a code for 13800138000 with the agreement ticked. */
    private static MFCPhoneBindingActivity pageWithCodeSent() throws Exception {
        UiSession.login();
        MFCPhoneBindingActivity page = Robolectric.buildActivity(MFCPhoneBindingActivity.class).setup().get();
        ((EditText) page.findViewById(R.id.etPhoneNumber)).setText("13800138000");
        // The agreement is ticked before the code is requested.
        page.findViewById(R.id.llAgreement).performClick();
        page.findViewById(R.id.tvSendCode).performClick();
        // The test treats the send button turning disabled as the sign that a code was requested.
        UiSession.idleUntil(() -> !page.findViewById(R.id.tvSendCode).isEnabled());
        return page;
    }
}
