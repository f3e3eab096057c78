/*
 * Checks the points pages reached from the profile against the backend. Before the profile is
 * built, an Alipay package is registered with the shadow PackageManager. The detail page must then
 * show one log entry and the balance. On the buy page, choosing Alipay and buying must end in the
 * error popup with an unpaid order, which the test itself then marks paid before tearing the buy
 * activity down through its controller. A second test checks that back closes the buy page before
 * its goods list arrives.
 */
package com.zalberio.nfghddfg.vest.weibao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZMyProfileActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZPointsBuyActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZPointsDetailActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.CommonPopupDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** From the profile: the detail lists the points log; buying points by Alipay makes an order that stays unpaid (the error popup). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "retrofit2", qualifiers = "w411dp-h3000dp")
public class PointsTest {

    @Test
    public void detailListsTheLogAndBuyStaysUnpaid() throws Exception {
        WbSession.login();
        // Registering a package with this name means any installed-app check for Alipay finds it
        // during the test.
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(alipay);
        QZMyProfileActivity profile = Robolectric.buildActivity(QZMyProfileActivity.class).setup().get();
        // 30 is the balance a new test user has. Waiting for it means the profile's data has
        // loaded before the detail button is tapped.
        WbSession.idleUntil(() -> "30".equals(((TextView) profile.findViewById(R.id.tv_points_amount)).getText().toString()));

        WbSession.tap(profile.findViewById(R.id.btn_points_detail));
        QZPointsDetailActivity detail = Robolectric.buildActivity(QZPointsDetailActivity.class,
                WbSession.next(profile, QZPointsDetailActivity.class)).setup().get();
        RecyclerView log = detail.findViewById(R.id.recyclerView);
        // The detail list must hold exactly one log entry, and its balance must match the
        // profile's 30.
        WbSession.idleUntil(() -> log.getAdapter() != null && log.getAdapter().getItemCount() == 1);
        assertEquals("30", ((TextView) detail.findViewById(R.id.tvBalance)).getText().toString());

        WbSession.tap(profile.findViewById(R.id.btn_points_buy));
        // The controller is kept, unlike for the other pages, so the buy activity can be paused,
        // stopped and destroyed at the end.
        ActivityController<QZPointsBuyActivity> controller = Robolectric.buildActivity(QZPointsBuyActivity.class,
                WbSession.next(profile, QZPointsBuyActivity.class)).setup();
        QZPointsBuyActivity buy = controller.get();
        RecyclerView goods = buy.findViewById(R.id.recyclerView);
        // Exactly one goods item must be listed before a payment method is chosen.
        WbSession.idleUntil(() -> goods.getAdapter() != null && goods.getAdapter().getItemCount() == 1);
        // Alipay is chosen as the payment method before buy now is tapped.
        WbSession.tap(buy.findViewById(R.id.layoutAlipay));
        WbSession.tap(buy.findViewById(R.id.btn_buy_now));
        // A showing CommonPopupDialog is the error popup, which appears because the order stays
        // unpaid.
        WbSession.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CommonPopupDialog && ShadowDialog.getLatestDialog().isShowing());
        // markOrderPaid must return true, which confirms that the backend holds the order this
        // purchase made.
        assertTrue(stubserver.BackendServer.markOrderPaid(null)); // the order it made, unpaid until this test's own call
        // Driving the buy page through pause, stop and destroy runs its teardown within this test.
        controller.pause().stop().destroy();
    }

    @Test
    public void backBeforeTheGoodsAnswerClosesThePage() throws Exception {
        WbSession.login();
        // resumed without idling the main looper (as visible() would), so the goods answer has not come in yet
        QZPointsBuyActivity buy = Robolectric.buildActivity(QZPointsBuyActivity.class).create().start().resume().get();
        // Back is tapped while the goods request is still outstanding, and the page must already
        // be finishing.
        WbSession.tap(buy.findViewById(R.id.ivBack));
        assertTrue(buy.isFinishing());
    }
}
