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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The "me" paywall lists payPop's goods; WeChat pay creates an order and hands it to the SDK, which refuses here (no WeChat app). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MembershipTest {
    static { stubserver.BackendServer.ensureStarted(); }

    @Test
    public void wechatOrderLeavesANonMember() throws Exception {
        UiSession.login();
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        SzkjGoodsPayPopRespMapVO payPop = PayPopManager.getInstance().getPayPopData();
        SzkjGoodsPayPopRespVO me = payPop.getList().stream().filter(c -> "me".equals(c.getType())).findFirst().get();

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        PayPopTriggerManager.INSTANCE.navigateToMembershipDirectly(from, "me", me);
        Intent started = shadowOf(from).getNextStartedActivity();
        ActivityController<MembershipActivity> controller = Robolectric.buildActivity(MembershipActivity.class, started).setup();
        MembershipActivity page = controller.get();
        RecyclerView goods = page.findViewById(R.id.rvMembershipOptions);
        UiSession.idleUntil(() -> goods.getAdapter() != null && goods.getAdapter().getItemCount() == me.getList().size());

        page.findViewById(R.id.iv_checkbox).performClick();
        page.findViewById(R.id.btnSubscribe).performClick();
        UiSession.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("支付失败: 微信支付初始化失败", ShadowToast.getTextOfLatestToast());
        assertFalse(UserInfoManager.Companion.getInstance().isActiveMember());
        controller.pause().stop().destroy(); // it listens on the app's event bus while alive
    }

    @Test
    public void openedWithoutConfigListsPayPopGoodsAndOrders() throws Exception {
        UiSession.login();
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        // as the profile's VIP card, pay.showVip and router "membership" open it: no pay_pop_config, no goods_ids
        ActivityController<MembershipActivity> controller = Robolectric.buildActivity(MembershipActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MembershipActivity.class)).setup();
        MembershipActivity page = controller.get();
        RecyclerView goods = page.findViewById(R.id.rvMembershipOptions);
        int all = PayPopManager.getInstance().getGoodsList().size();
        UiSession.idleUntil(() -> goods.getAdapter() != null && goods.getAdapter().getItemCount() == all);

        page.findViewById(R.id.iv_checkbox).performClick();
        page.findViewById(R.id.btnSubscribe).performClick();
        UiSession.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("支付失败: 微信支付初始化失败", ShadowToast.getTextOfLatestToast());
        assertFalse(UserInfoManager.Companion.getInstance().isActiveMember());
        controller.pause().stop().destroy();
    }

    @Test
    public void alipayOrderReachesTheSdkAndLeavesANonMember() throws Exception {
        UiSession.login();
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(alipay);
        SzkjGoodsPayPopRespVO me = PayPopManager.getInstance().getPayPopData().getList().stream().filter(c -> "me".equals(c.getType())).findFirst().get();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        PayPopTriggerManager.INSTANCE.navigateToMembershipDirectly(from, "me", me);
        ActivityController<MembershipActivity> controller = Robolectric.buildActivity(MembershipActivity.class, shadowOf(from).getNextStartedActivity()).setup();
        RecyclerView goods = controller.get().findViewById(R.id.rvMembershipOptions);
        UiSession.idleUntil(() -> goods.getAdapter() != null && goods.getAdapter().getItemCount() == me.getList().size());

        controller.get().findViewById(R.id.iv_checkbox).performClick();
        controller.get().findViewById(R.id.btnSubscribe).performClick();
        UiSession.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CommonPopupDialog);
        // the SDK's own answer here (5000), not the app's refusal of the order ("支付宝配置无效")
        assertEquals("支付宝支付失败: 重复请求，请稍后重试", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString());
        assertFalse(UserInfoManager.Companion.getInstance().isActiveMember());
        controller.pause().stop().destroy();
    }
}
