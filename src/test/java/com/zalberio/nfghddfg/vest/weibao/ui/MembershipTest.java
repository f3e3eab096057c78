/*
 * Tests the weibao membership page reached through the "me" pay pop: it lists the pay-pop goods
 * and, once the agreement is ticked, starts a payment whose order the backend keeps unpaid.
 * Package installs are faked through Robolectric's package manager shadow to control which pay
 * apps are present. agreed builds MembershipActivity, waits for the expected goods count and ticks
 * the agreement. payByWechatLeavesAnUnpaidOrder taps subscribe, then checks the failure toast, the
 * membership flag and the unpaid order on stubserver.BackendServer. Every test that builds a
 * MembershipActivity through a controller destroys it at the end.
 */
package com.zalberio.nfghddfg.vest.weibao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.recyclerview.widget.RecyclerView;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespMapVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespVO;
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.MembershipActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZMyProfileActivity;
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager;
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopTriggerManager;
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The mine tab's VIP card ("me" pay pop): the page lists its goods; WeChat pay creates an order that stays unpaid, the user no member. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "retrofit2", qualifiers = "w411dp-h3000dp")
public class MembershipTest {

    @Test
    public void payLeavesAnUnpaidOrder() throws Exception {
        WbSession.login();
        installWechat();
        // A bare Activity is enough as the screen that calls triggerPayPop with type "me".
        Activity mine = Robolectric.buildActivity(Activity.class).setup().get();
        PayPopTriggerManager.INSTANCE.triggerPayPop(mine, "me", c -> null, true, false, null);
        // Here the expected goods count is a fixed 2; the profile test takes it from
        // PayPopManager's list.
        payByWechatLeavesAnUnpaidOrder(mine, 2);
    }

    @Test
    public void profileVipCardListsPayPopGoodsAndOrders() throws Exception {
        WbSession.login();
        PayPopManager.getInstance().savePayPopData(WbSession.call(new PublicRepository()::getPayPopList)); // as the splash leaves it
        installWechat();
        QZMyProfileActivity profile = Robolectric.buildActivity(QZMyProfileActivity.class).setup().get();
        // The VIP card's action opens the membership page, and the goods count expected there is
        // the size of PayPopManager's goods list.
        profile.findViewById(R.id.tv_vip_action).performClick();
        payByWechatLeavesAnUnpaidOrder(profile, PayPopManager.getInstance().getGoodsList().size());
    }

    @Test
    public void tappingAGoodsWithOneAppInstalledPaysOnce() throws Exception {
        WbSession.login();
        installWechat();
        Activity mine = Robolectric.buildActivity(Activity.class).setup().get();
        PayPopTriggerManager.INSTANCE.triggerPayPop(mine, "me", c -> null, true, false, null);
        ActivityController<MembershipActivity> controller = agreed(mine, 2);
        ShadowToast.reset();
        ((RecyclerView) controller.get().findViewById(R.id.rvMembershipOptions)).getChildAt(1).performClick();
        WbSession.idleUntil(() -> ShadowToast.shownToastCount() > 0);
        Thread.sleep(500); // any second order's answer
        // Idling after the sleep delivers any late answer, so a second order would show up as a
        // second toast.
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowToast.shownToastCount()); // one order handed to the SDK
        controller.pause().stop().destroy();
    }

    @Test
    public void wechatOnlyGoodsWithAlipaySelectedPaysOnce() throws Exception {
        WbSession.login();
        SzkjGoodsPayPopRespMapVO payPop = WbSession.call(new PublicRepository()::getPayPopList);
        payPop.getList().forEach(c -> c.getList().forEach(g -> g.setIosId("0"))); // WeChat only
        PayPopManager.getInstance().savePayPopData(payPop);
        install("com.eg.android.AlipayGphone"); // the one app installed, so Alipay stays selected
        QZMyProfileActivity profile = Robolectric.buildActivity(QZMyProfileActivity.class).setup().get();
        profile.findViewById(R.id.tv_vip_action).performClick();
        ActivityController<MembershipActivity> controller = agreed(profile, PayPopManager.getInstance().getGoodsList().size());
        ShadowToast.reset();
        WbSession.tap(controller.get().findViewById(R.id.btnSubscribe));
        // A single toast is expected: the tap must warn about WeChat and do nothing more.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
    }

    @Test
    public void simpleLayoutOrdersTheTappedGoods() throws Exception {
        WbSession.login();
        SzkjGoodsPayPopRespMapVO payPop = WbSession.call(new PublicRepository()::getPayPopList);
        // The "me" category is picked by its type; get throws if the pay-pop list has none.
        SzkjGoodsPayPopRespVO me = payPop.getList().stream().filter(c -> "me".equals(c.getType())).findFirst().get();
        me.getList().get(1).setIosId("0"); // WeChat only, while Alipay is the one app installed
        install("com.eg.android.AlipayGphone");
        // The page is opened directly, with the category as pay_pop_config and goods_type 3; the
        // expected count is that category's own goods list.
        ActivityController<MembershipActivity> controller = agreed(new Intent(RuntimeEnvironment.getApplication(), MembershipActivity.class)
                .putExtra("pay_pop_config", me).putExtra("goods_type", 3), me.getList().size()); // the simple layout
        ShadowToast.reset();
        ((RecyclerView) controller.get().findViewById(R.id.rvMembershipOptions)).getChildAt(1).performClick();
        // The toast is checked with no wait, so the warning must come synchronously from the tap.
        assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
    }

    @Test
    public void marqueeStopsWithThePage() throws Exception {
        WbSession.login();
        ActivityController<MembershipActivity> controller = Robolectric.buildActivity(MembershipActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MembershipActivity.class)).setup();
        RecyclerView marquee = controller.get().findViewById(R.id.rvMarquee);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // it scrolls from 2 s after layout on
        // The offset is read after destroy; one more simulated second must leave it unchanged,
        // which it would not if the marquee kept scrolling.
        controller.pause().stop().destroy();
        int offset = marquee.computeHorizontalScrollOffset();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(offset, marquee.computeHorizontalScrollOffset());
    }

    private static void installWechat() {
        install("com.tencent.mm");
    }

    private static void install(String packageName) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        // installPackage registers the package with the shadow package manager, so lookups for
        // that package name succeed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }

    /** The membership page that the screen opened lists that many goods; WeChat pay makes an order, unpaid, and the user stays no member. */
    private static void payByWechatLeavesAnUnpaidOrder(Activity from, int goodsCount) throws Exception {
        ActivityController<MembershipActivity> controller = agreed(from, goodsCount);
        MembershipActivity page = controller.get();
        ShadowToast.reset();
        WbSession.tap(page.findViewById(R.id.btnSubscribe));
        WbSession.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The failure toast is the only outcome visible on the page; the markOrderPaid check below
        // shows an order was still created.
        assertEquals("支付失败: 微信支付初始化失败", ShadowToast.getTextOfLatestToast());
        // The failed payment must leave the user without membership.
        assertFalse(UserInfoManager.Companion.getInstance().isActiveMember());
        assertTrue(stubserver.BackendServer.markOrderPaid(null)); // the order it made, unpaid until this test's own call
        controller.pause().stop().destroy();
    }

    /** The membership page that the screen opened, once it lists that many goods, with the agreement ticked. */
    private static ActivityController<MembershipActivity> agreed(Activity from, int goodsCount) throws Exception {
        // Takes the intent the screen started for MembershipActivity and hands it to the intent
        // overload.
        return agreed(WbSession.next(from, MembershipActivity.class), goodsCount);
    }

    /** The membership page opened with that intent, once it lists that many goods, with the agreement ticked. */
    private static ActivityController<MembershipActivity> agreed(Intent open, int goodsCount) throws Exception {
        ActivityController<MembershipActivity> controller = Robolectric.buildActivity(MembershipActivity.class, open).setup();
        RecyclerView goods = controller.get().findViewById(R.id.rvMembershipOptions);
        // The adapter may still be null right after setup, so it is checked before its count is
        // read.
        WbSession.idleUntil(() -> goods.getAdapter() != null && goods.getAdapter().getItemCount() == goodsCount);
        WbSession.tap(controller.get().findViewById(R.id.iv_checkbox)); // past the last test's tap on it (ClickUtils)
        return controller;
    }
}
