/*
 * Drives one WeChat payment from start to end and checks that nothing gets paid. After the
 * utility, MMKV and Retrofit set-up, a device login completes a future. The order the repository
 * creates is handed to SecurePaymentManager.pay, whose three callbacks all complete one future
 * that must not read SUCCESS. A user-cancel PayResp is then fed to WXPayEntryActivity while
 * ResultSubscriber listens on the default EventBus, and the user info fetched last must not show
 * an active membership. Each asynchronous step is bounded by a 10-second get.
 */
package com.zalberio.nfghddfg.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.app.Application;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tortefen.xjhz.wxapi.WXPayEntryActivity;
import com.zalberio.nfghddfg.base.BaseRepository;
import com.zalberio.nfghddfg.event.WeChatPaymentResultEvent;
import com.zalberio.nfghddfg.model.AppAuthLoginRespVO;
import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO;
import com.zalberio.nfghddfg.network.RetrofitManager;
import com.zalberio.nfghddfg.repository.PublicRepository;
import com.zalberio.nfghddfg.utils.LoginManager;
import com.zalberio.nfghddfg.utils.MMKVManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.zalberio.nfghddfg.StandInTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** An order is created and handed to WeChat; WeChat's answer comes back as an event; nothing pays. */
@RunWith(StandInTestRunner.class)
@Config(application = Application.class)
public class PaymentTest {

    @Test
    public void wechatOrderEndsUnpaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        com.blankj.utilcode.util.Utils.init(app); // on a device utilcode's manifest provider does this
        MMKVManager.init(app);
        RetrofitManager.init(app);
        CompletableFuture<AppAuthLoginRespVO> login = new CompletableFuture<>();
        LoginManager.getInstance(app).login(new LoginManager.LoginCallback() {
            @Override public void onSuccess(AppAuthLoginRespVO data) { login.complete(data); }
            @Override public void onFailure(String errorMsg) { login.completeExceptionally(new AssertionError(errorMsg)); }
        });
        // Blocks for up to 10 seconds: a timeout throws TimeoutException, and onFailure surfaces
        // as an ExecutionException wrapping the AssertionError with its message.
        login.get(10, TimeUnit.SECONDS);

        CompletableFuture<String> order = new CompletableFuture<>();
        // The String the order call answers with is what pay receives below; order.get there waits
        // for it.
        new PublicRepository().createOrder(0, 131L, listener(order));
        // setup() takes the plain Activity through create, start and resume, so pay gets a live
        // host.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CompletableFuture<String> paid = new CompletableFuture<>();
        SecurePaymentManager.INSTANCE.pay(activity, SecurePaymentManager.PaymentMethod.WECHAT, order.get(10, TimeUnit.SECONDS),
                new SecurePaymentManager.PaymentResultCallback() {
                    // CompletableFuture keeps only its first completion, so whichever callback
                    // fires first decides the value; a failure completes with its code, not with a
                    // fixed word.
                    @Override public void onSuccess(String orderId, SecurePaymentManager.PaymentMethod m) { paid.complete("SUCCESS"); }
                    @Override public void onFailed(String code, String message, SecurePaymentManager.PaymentMethod m) { paid.complete(code); }
                    @Override public void onCancel(SecurePaymentManager.PaymentMethod m) { paid.complete("CANCEL"); }
                });
        // Passes on a failure code or CANCEL; if no callback fires within 10 seconds, get throws
        // and the test fails.
        assertNotEquals("SUCCESS", paid.get(10, TimeUnit.SECONDS));

        // WeChat's answer (the user left without paying) comes back through the entry activity
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        ResultSubscriber subscriber = new ResultSubscriber();
        EventBus.getDefault().register(subscriber);
        // The event must reach the subscriber before unregister on the next line; the default
        // thread mode of @Subscribe delivers on the posting thread.
        entry.onResp(resp);
        EventBus.getDefault().unregister(subscriber);
        // result stays null when no event arrives, which fails this check.
        assertEquals("CANCEL", subscriber.result);

        CompletableFuture<SzkjUserRespAPPVO> user = new CompletableFuture<>();
        new PublicRepository().getUserInfo(listener(user));
        // Confirms that the cancelled order left the freshly logged-in user without an active
        // membership.
        assertFalse(user.get(10, TimeUnit.SECONDS).isActiveMember());
    }

    public static class ResultSubscriber {
        String result;
        @Subscribe public void onResult(WeChatPaymentResultEvent event) { result = event.getResult(); }
    }

    private static <T> BaseRepository.OnResponseListener<T> listener(CompletableFuture<T> f) {
        return new BaseRepository.OnResponseListener<T>() {
            @Override public void onSuccess(T data) { f.complete(data); }
            // An error becomes an AssertionError carrying the code and the message, so a later get
            // fails with that text.
            @Override public void onError(int code, String message) { f.completeExceptionally(new AssertionError(code + " " + message)); }
        };
    }
}
