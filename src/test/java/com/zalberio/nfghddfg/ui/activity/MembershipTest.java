package com.zalberio.nfghddfg.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespMapVO;
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespVO;
import com.zalberio.nfghddfg.ui.UiSession;
import com.zalberio.nfghddfg.ui.dialog.CommonPopupDialog;
import com.zalberio.nfghddfg.utils.PayPopManager;
import com.zalberio.nfghddfg.utils.PayPopTriggerManager;
import com.zalberio.nfghddfg.utils.UserInfoManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The "me" paywall lists payPop's goods; WeChat pay creates an order and hands it to the SDK, which refuses here (no WeChat app). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MembershipTest {
    static { stubserver.BackendServer.ensureStarted(); }

    @Test
    public void wechatOrderLeavesANonMember() throws Exception {
        UiSession.login();
        SzkjGoodsPayPopRespVO me = mePayPop();
        ActivityController<MembershipActivity> controller = subscribe("com.tencent.mm", openedFor(me), me.getList().size());
        UiSession.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("支付失败: 微信支付初始化失败", ShadowToast.getTextOfLatestToast());
        assertFalse(UserInfoManager.Companion.getInstance().isActiveMember());
        controller.pause().stop().destroy(); // it listens on the app's event bus while alive
    }

    @Test
    public void openedWithoutConfigListsPayPopGoodsAndOrders() throws Exception {
        UiSession.login();
        // as the profile's VIP card, pay.showVip and router "membership" open it: no pay_pop_config, no goods_ids
        ActivityController<MembershipActivity> controller = subscribe("com.tencent.mm",
                new Intent(RuntimeEnvironment.getApplication(), MembershipActivity.class), PayPopManager.getInstance().getGoodsList().size());
        UiSession.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("支付失败: 微信支付初始化失败", ShadowToast.getTextOfLatestToast());
        assertFalse(UserInfoManager.Companion.getInstance().isActiveMember());
        controller.pause().stop().destroy();
    }

    @Test
    public void alipayOrderReachesTheSdkAndLeavesANonMember() throws Exception {
        UiSession.login();
        SzkjGoodsPayPopRespVO me = mePayPop();
        ActivityController<MembershipActivity> controller = subscribe("com.eg.android.AlipayGphone", openedFor(me), me.getList().size());
        UiSession.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CommonPopupDialog);
        // the SDK's own answer here (5000), not the app's refusal of the order ("支付宝配置无效")
        assertEquals("支付宝支付失败: 重复请求，请稍后重试", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString());
        assertFalse(UserInfoManager.Companion.getInstance().isActiveMember());
        controller.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "w411dp-h3000dp") // the goods on screen
    public void tappingAGoodsWithOneAppInstalledPaysOnce() throws Exception {
        UiSession.login();
        SzkjGoodsPayPopRespVO me = mePayPop();
        ActivityController<MembershipActivity> controller = agreed("com.tencent.mm", openedFor(me), me.getList().size());
        RecyclerView goods = controller.get().findViewById(R.id.rvMembershipOptions);
        UiSession.idleUntil(() -> goods.getChildCount() > 1);
        ShadowToast.reset();
        goods.getChildAt(1).performClick();
        UiSession.idleUntil(() -> ShadowToast.shownToastCount() > 0);
        Thread.sleep(500); // any second order's answer
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowToast.shownToastCount()); // one order handed to the SDK
        controller.pause().stop().destroy();
    }

    @Test
    public void wechatOnlyGoodsWithAlipaySelectedPaysOnce() throws Exception {
        UiSession.login();
        SzkjGoodsPayPopRespVO me = mePayPop();
        me.getList().get(0).setIosId("0"); // WeChat only; Alipay, the one app installed, stays selected
        ActivityController<MembershipActivity> controller = agreed("com.eg.android.AlipayGphone", openedFor(me), me.getList().size());
        ShadowToast.reset();
        controller.get().findViewById(R.id.btnSubscribe).performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "w411dp-h3000dp")
    public void simpleLayoutOrdersTheTappedGoods() throws Exception {
        UiSession.login();
        SzkjGoodsPayPopRespVO me = mePayPop();
        me.setGoodsType(3); // the simple layout
        me.getList().get(1).setIosId("0"); // WeChat only, while Alipay is the one app installed
        ActivityController<MembershipActivity> controller = agreed("com.eg.android.AlipayGphone", openedFor(me), me.getList().size());
        RecyclerView goods = controller.get().findViewById(R.id.rvMembershipOptions);
        UiSession.idleUntil(() -> goods.getChildCount() > 1);
        ShadowToast.reset();
        goods.getChildAt(1).performClick();
        assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
    }

    @Test
    public void marqueeStopsWithThePage() throws Exception {
        UiSession.login();
        ActivityController<MembershipActivity> controller = Robolectric.buildActivity(MembershipActivity.class, openedFor(mePayPop())).setup();
        RecyclerView marquee = controller.get().findViewById(R.id.rvMarquee);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // it scrolls from 2 s after layout on
        controller.pause().stop().destroy();
        int offset = marquee.computeHorizontalScrollOffset();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(offset, marquee.computeHorizontalScrollOffset());
    }

    /** The "me" pay pop that the splash kept. */
    private static SzkjGoodsPayPopRespVO mePayPop() {
        SzkjGoodsPayPopRespMapVO payPop = PayPopManager.getInstance().getPayPopData();
        return payPop.getList().stream().filter(c -> "me".equals(c.getType())).findFirst().get();
    }

    /** The intent with which the mine tab's VIP card opens the page for that pay pop. */
    private static Intent openedFor(SzkjGoodsPayPopRespVO me) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        PayPopTriggerManager.INSTANCE.navigateToMembershipDirectly(from, "me", me);
        return shadowOf(from).getNextStartedActivity();
    }

    /** With the pay app installed, opens the page, waits until it lists that many goods, agrees and subscribes. */
    private static ActivityController<MembershipActivity> subscribe(String payApp, Intent open, int goodsCount) throws InterruptedException {
        ActivityController<MembershipActivity> controller = agreed(payApp, open, goodsCount);
        controller.get().findViewById(R.id.btnSubscribe).performClick();
        return controller;
    }

    /** With the pay app installed, opens the page, waits until it lists that many goods and agrees. */
    private static ActivityController<MembershipActivity> agreed(String payApp, Intent open, int goodsCount) throws InterruptedException {
        PackageInfo app = new PackageInfo();
        app.packageName = payApp;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        ActivityController<MembershipActivity> controller = Robolectric.buildActivity(MembershipActivity.class, open).setup();
        RecyclerView goods = controller.get().findViewById(R.id.rvMembershipOptions);
        UiSession.idleUntil(() -> goods.getAdapter() != null && goods.getAdapter().getItemCount() == goodsCount);
        controller.get().findViewById(R.id.iv_checkbox).performClick();
        return controller;
    }
}
