/*
 * Checks the splash activity's start paths under Robolectric. Launched with the launcher intent,
 * it shows PrivacyAgreementDialog and stays put on reject. After agreeing it logs in and starts
 * either MainActivity or the vest audit screen, depending on the pay-pop view type set on
 * stubserver.BackendServer. Launched with a plain component intent, it restarts itself on a
 * cleared task. start builds the activity from the package's launch intent, and nextStarted waits
 * for the next started activity and returns its class name.
 */
package com.zalberio.nfghddfg.ui.activity;

import static com.zalberio.nfghddfg.ui.UiSession.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.StandInTestRunner;
import com.zalberio.nfghddfg.base.MainActivity;
import com.zalberio.nfghddfg.ui.dialog.PrivacyAgreementDialog;
import com.zalberio.nfghddfg.utils.TokenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start from the launcher: the privacy dialog first; agreeing logs in at the stand-in and opens the main screen, or the vest's audit screen in audit mode. */
@RunWith(StandInTestRunner.class)
public class SplashStartTest {

    @Test
    public void firstStartRefuseStaysAgreeOpensMainThenAuditModeOpensTheVestScreen() throws Exception {
        // View type 1 is set before the first start so that it leads to MainActivity; setting 0
        // further down switches the second start to the audit screen.
        stubserver.BackendServer.setPayPopViewType(1);
        MFCSplashActivity splash = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyAgreementDialog && dialog.isShowing());
        // Before any choice nothing has started and there is no token.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        assertTrue(TokenManager.getUserAccessToken().isEmpty());
        // Rejecting, with the checkbox still unticked, must leave the dialog showing, the activity
        // not finishing and nothing started.
        dialog.findViewById(R.id.btn_reject).performClick();
        assertTrue(dialog.isShowing() && !splash.isFinishing());
        assertNull(shadowOf(splash).peekNextStartedActivity());

        dialog.findViewById(R.id.ll_agreement_checkbox).performClick();
        dialog.findViewById(R.id.btn_agree).performClick();
        // nextStarted waits because the login that follows agreeing reaches the server
        // asynchronously; the token check after it shows the login happened.
        assertEquals(MainActivity.class.getName(), nextStarted(splash));
        assertFalse(TokenManager.getUserAccessToken().isEmpty());

        stubserver.BackendServer.setPayPopViewType(0);
        MFCSplashActivity again = start();
        // The audit screen is compared by its class name as a string.
        assertEquals("com.zalberio.nfghddfg.vest.weibao.ui.activity.WWAVestEightActivity", nextStarted(again));
    }

    @Test
    public void startedWithoutTheLauncherRestartsOnAClearedTask() throws Exception {
        // An explicit component intent carries neither the launcher's action nor its category;
        // this is the case that makes the splash restart itself.
        MFCSplashActivity splash = Robolectric.buildActivity(MFCSplashActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MFCSplashActivity.class)).setup().get();
        Intent restart = shadowOf(splash).getNextStartedActivity();
        assertNotNull(restart);
        assertEquals(MFCSplashActivity.class.getName(), restart.getComponent().getClassName());
        // The flags are masked because the restart intent may carry other flags as well; only
        // FLAG_ACTIVITY_CLEAR_TASK has to be set.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // the restarted splash stays and goes on with the start (this test leaves the privacy choice and token as they were)
        MFCSplashActivity again = Robolectric.buildActivity(MFCSplashActivity.class, restart).setup().get();
        assertFalse(again.isFinishing());
        // A null peek right after setup shows the restarted splash does not restart yet again.
        assertNull(shadowOf(again).peekNextStartedActivity());
    }

    private static MFCSplashActivity start() {
        // getLaunchIntentForPackage yields the intent the launcher would send, with the MAIN
        // action and the LAUNCHER category, so this path shows the privacy dialog instead of
        // restarting.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(MFCSplashActivity.class, launch).setup().get();
    }

    private static String nextStarted(Activity activity) throws InterruptedException {
        // peek leaves the intent queued, so the get below still returns it.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
