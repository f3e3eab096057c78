/*
 * Logs in, registers Alipay as installed and opens the points purchase page with 30 points. It
 * selects Alipay, taps buy and waits for the page's CommonPopupDialog. It then tears the page down
 * and opens the points detail, expecting one log entry and a balance of 30. The static block
 * starts the backend server first.
 */
package com.zalberio.nfghddfg.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.ui.UiSession;
import com.zalberio.nfghddfg.ui.dialog.CommonPopupDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Buying points by Alipay ends unpaid with the screen's error popup; the detail lists the points log (the new-user gift). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PointsTest {
    static { stubserver.BackendServer.ensureStarted(); }

    @Test
    public void buyStaysUnpaidAndDetailListsTheLog() throws Exception {
        UiSession.login();
        // Installing the Alipay package lets the page treat Alipay as available.
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(alipay);

        ActivityController<MFCPointsBuyActivity> controller = Robolectric.buildActivity(MFCPointsBuyActivity.class,
                new Intent().putExtra("points", 30)).setup();
        MFCPointsBuyActivity buy = controller.get();
        RecyclerView goods = buy.findViewById(R.id.recyclerView);
        // The buy button is pressed only once the goods adapter holds at least one item.
        UiSession.idleUntil(() -> goods.getAdapter() != null && goods.getAdapter().getItemCount() > 0);
        // Alipay is selected before buying so the order goes to the Alipay path.
        buy.findViewById(R.id.layout_alipay).performClick();
        buy.findViewById(R.id.btn_buy_now).performClick();
        UiSession.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CommonPopupDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        controller.pause().stop().destroy(); // it listens on the app's event bus while alive

        MFCPointsDetailActivity detail = Robolectric.buildActivity(MFCPointsDetailActivity.class,
                new Intent().putExtra("points", -1)).setup().get();
        RecyclerView log = detail.findViewById(R.id.recyclerView);
        // The log must hold exactly one entry.
        UiSession.idleUntil(() -> log.getAdapter() != null && log.getAdapter().getItemCount() == 1);
        // The balance must read 30 after the unpaid purchase.
        assertEquals("30", ((TextView) detail.findViewById(R.id.tvBalance)).getText().toString());
    }
}
