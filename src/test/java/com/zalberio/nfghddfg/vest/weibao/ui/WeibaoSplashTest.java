/*
 * Robolectric test of weibao's QZSplashActivity, from a launcher intent through privacy consent
 * and device login to MainActivity. The BackendServer's pay-pop viewType is set to 0 for the run
 * and put back to 1 in the finally block, and Const.isFree is cleared first, so the final check
 * shows that the splash set it.
 */
package com.zalberio.nfghddfg.vest.weibao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.StandInTestRunner;
import com.zalberio.nfghddfg.ui.UiSession;
import com.zalberio.nfghddfg.vest.weibao.MagicicApplicationWeibao;
import com.zalberio.nfghddfg.vest.weibao.base.MainActivity;
import com.zalberio.nfghddfg.common.Const;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Weibao's splash: privacy dialog, device login, payPop's viewType into Const.isFree, then its MainActivity. */
@RunWith(StandInTestRunner.class)
@Config(application = MagicicApplicationWeibao.class)
public class WeibaoSplashTest {
    @Test
    public void agreesLogsInAndOpensMain() throws Exception {
        // viewType 0 is paired with the isFree assertion below; clearing isFree on the next line
        // keeps an earlier run from passing it.
        stubserver.BackendServer.setPayPopViewType(0);
        Const.isFree = false;
        try {
            // started as the launcher does: from any other screen it finishes its task (finishAffinity) first
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(RuntimeEnvironment.getApplication(), QZSplashActivity.class);
            QZSplashActivity splash = Robolectric.buildActivity(QZSplashActivity.class, launch).setup().get();
            android.app.Dialog privacy = ShadowDialog.getLatestDialog();
            // Ticks the agreement box, then taps agree in the privacy dialog.
            privacy.findViewById(R.id.ll_agreement_checkbox).performClick();
            privacy.findViewById(R.id.btn_agree).performClick();
            View start = splash.findViewById(R.id.btn_start), next = splash.findViewById(R.id.btn_continue);
            // payPop before login: the stand-in answers 401 (welcome screen again) or the list (video screen)
            UiSession.idleUntil(() -> splash.findViewById(R.id.iv_logo).getVisibility() == View.GONE || next.getVisibility() == View.VISIBLE);
            // When continue is not yet visible, the welcome screen is showing, and start leads
            // from it to the screen with continue.
            if (next.getVisibility() != View.VISIBLE) start.performClick();
            next.performClick();
            Intent[] started = {null};
            // The array keeps the first intent found, because getNextStartedActivity takes it off
            // the queue and a second call would return null.
            UiSession.idleUntil(() -> started[0] != null || (started[0] = shadowOf(splash).getNextStartedActivity()) != null);
            assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
            assertTrue(Const.isFree);
            // The splash must finish itself once MainActivity has started.
            assertTrue(splash.isFinishing());
        } finally {
            stubserver.BackendServer.setPayPopViewType(1);
        }
    }
}
