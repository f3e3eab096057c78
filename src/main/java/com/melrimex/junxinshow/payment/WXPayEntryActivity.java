/*
 * Receives WeChat Pay callbacks. onCreate builds the IWXAPI from PayConfig.wxAppId and hands it
 * the launching intent, and onNewIntent hands it each later intent. The API then calls back onReq
 * or onResp on this activity. onResp passes only responses of type 5 on to
 * WXPayHelper.handlePayResp, together with a PayRespCallback built around this activity.
 */
package com.melrimex.junxinshow.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import unnamed.PayConfig;
import unnamed.PayRespCallback;
import unnamed.WXPayHelper;

/**
 * 微信支付结果回调处理 Activity
 */
public final class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    public final String TAG = "WXPayEntryActivity";
    public IWXAPI wxApi;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String appId = PayConfig.wxAppId;
        // When no app id is configured, a fixed id is used instead, so createWXAPI still gets a
        // non-null string.
        if (appId == null) appId = "wx_placeholder";

        wxApi = WXAPIFactory.createWXAPI(this, appId);
        if (wxApi != null) wxApi.handleIntent(getIntent(), this);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent keeps getIntent() in step with the intent passed to handleIntent.
        setIntent(intent);
        if (wxApi != null) wxApi.handleIntent(intent, this);
    }

    @Override
    public final void onReq(BaseReq req) {
        if (req != null) {
            req.getType();
        }
    }

    @Override
    public final void onResp(BaseResp resp) {
        // 处理支付结果回调（类型 5 为支付响应）
        Integer type = resp != null ? resp.getType() : null;
        if (type != null && type == 5 && resp != null) {
            WXPayHelper.handlePayResp(resp, new PayRespCallback(0, this));
        }
    }
}
