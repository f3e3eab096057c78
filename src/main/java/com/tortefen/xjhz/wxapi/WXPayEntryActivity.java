/*
 * Receives the intent WeChat sends back after a payment and turns it into an app event before
 * closing. onCreate builds the IWXAPI from the cached WeChat app id, and handleIntent parses the
 * intent and calls back onReq or onResp. A pay response goes to WechatPayUtil with a
 * PayResultCallback, which posts a sticky WeChatPaymentResultEvent and finishes the activity 300
 * ms later. Any other or null response finishes at once. The handlingResp flag, shared with
 * DelayedTask, stops a response from being handled twice across onCreate, onResume and
 * onNewIntent.
 */
package com.tortefen.xjhz.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import com.zalberio.nfghddfg.event.WeChatPaymentResultEvent;
import com.zalberio.nfghddfg.payment.PaymentCallback;
import com.zalberio.nfghddfg.payment.SecurePaymentInitializer;
import com.zalberio.nfghddfg.payment.WechatPayUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.Objects;

/**
 * Receives WeChat callbacks: a pay response goes to WechatPayUtil and comes back to the app as a
 * sticky WeChatPaymentResultEvent, and anything else closes the activity.
 */
public final class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    public final String logTag = "WXPayEntryActivity";

    /**
     * Set to null in onDestroy, so every use first copies it to a local and checks for null.
     */
    public IWXAPI wxApi;
    /**
     * Becomes true once a pay response is being handled or the timeout has fired; it then blocks
     * onResp and the re-handling in onResume until onNewIntent clears it.
     */
    public boolean handlingResp;

    /**
     * Pending timeout posted on the decor view; onPause and onDestroy remove it so it cannot
     * finish the activity after the user leaves.
     */
    public DelayedTask delayedTask;

    public static final int UNSET = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        getPackageName();
        Objects.toString(intent);

        String configAppId = SecurePaymentInitializer.INSTANCE.getCachedWechatAppId();
        // A null id becomes empty, so createWXAPI still gets a value and registerApp is skipped.
        String appId = configAppId == null ? "" : configAppId;
        wxApi = WXAPIFactory.createWXAPI(this, appId, true);
        if (appId.length() != 0) {
            IWXAPI wxApi = this.wxApi;
            if (wxApi != null) {
                wxApi.registerApp(appId);
            }
        }

        IWXAPI wxApi2 = this.wxApi;
        if (wxApi2 != null) {
            // Parses the launching intent and calls onReq or onResp on this handler.
            wxApi2.handleIntent(getIntent(), this);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        DelayedTask delayed = this.delayedTask;
        if (delayed != null) {
            getWindow().getDecorView().removeCallbacks(delayed);
            this.delayedTask = null;
        }

        this.wxApi = null;
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Objects.toString(intent);
        setIntent(intent);
        // Cleared so the response carried by the new intent is handled even if an earlier one
        // already was.
        this.handlingResp = false;
        IWXAPI wxApi = this.wxApi;
        if (wxApi != null) {
            wxApi.handleIntent(intent, this);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        DelayedTask delayed = this.delayedTask;
        if (delayed != null) {
            getWindow().getDecorView().removeCallbacks(delayed);
            this.delayedTask = null;
        }
    }

    @Override
    public final void onReq(BaseReq baseReq) {
        if (baseReq != null) {
            baseReq.getType();
        }
    }

    @Override
    public final void onResp(BaseResp resp) {
        // onResume handles the same intent again after onCreate, so without this guard a result
        // could be processed twice.
        if (this.handlingResp) {
            return;
        }

        if (resp != null) {
            resp.getType();
        }

        if (resp != null && resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            this.handlingResp = true;

            WechatPayUtil.INSTANCE.handlePaymentResult(resp, new PayResultCallback(2, this));
        } else {
            if (resp != null) {
                resp.getType();
            }
            // Null or non-pay responses close the activity immediately.
            finishActivity();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        if (!this.handlingResp) {
            IWXAPI wxApi = this.wxApi;
            if (wxApi != null) {
                wxApi.handleIntent(getIntent(), this);

                // On API 33 and above, restarts a 3000 ms timeout; removing the old task first
                // leaves a single task pending.
                if (Build.VERSION.SDK_INT >= 33) {
                    DelayedTask delayed = this.delayedTask;
                    if (delayed != null) {
                        getWindow().getDecorView().removeCallbacks(delayed);
                    }
                    this.delayedTask = new DelayedTask(this, 0);
                    getWindow().getDecorView().postDelayed(this.delayedTask, 3000L);
                }
            }
        }
    }

    public final void finishActivity() {
        try {
            finish();

            if (Build.VERSION.SDK_INT >= 33) {
                // With both arguments 0, the closing animation is dropped on API 33 and above.
                overridePendingTransition(0, 0);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /** Posts the result for the screen that started the payment, then closes. */
    static final class PayResultCallback implements PaymentCallback {
        private final int paymentMethod;
        private final WXPayEntryActivity activity;

        PayResultCallback(int paymentMethod, WXPayEntryActivity activity) {
            this.paymentMethod = paymentMethod;
            this.activity = activity;
        }

        @Override
        public void onPaymentSuccess(String orderId, int method) {
            // Success carries the order id and empty error fields; failure carries the code and
            // message instead.
            post(new WeChatPaymentResultEvent("SUCCESS", orderId, "", ""));
        }

        @Override
        public void onPaymentFailed(String errorCode, String errorMessage, int method) {
            post(new WeChatPaymentResultEvent("FAILED", "", errorCode, errorMessage));
        }

        @Override
        public void onPaymentCancel(int method) {
            post(new WeChatPaymentResultEvent("CANCEL", "", "", ""));
        }

        private void post(WeChatPaymentResultEvent event) {
            // The event is sticky, so a subscriber that registers after it is posted, once this
            // activity has closed, still receives the last result.
            EventBus.getDefault().postSticky(event);
            // The activity stays open for 300 ms after posting and then finishes.
            activity.getWindow().getDecorView().postDelayed(activity::finishActivity, 300L);
        }
    }

    /** Closes the activity when WeChat sent no response within the wait after a resume. */
    static final class DelayedTask implements Runnable {
        private final WXPayEntryActivity activity;

        DelayedTask(WXPayEntryActivity activity, int unused) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Only acts if no response has started; setting the flag makes a late onResp return
            // early.
            if (!activity.handlingResp) {
                activity.handlingResp = true;
                activity.finishActivity();
            }
        }
    }
}
