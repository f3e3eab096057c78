/*
 * Relays an Alipay payment result by rebroadcasting the current intent's "result" string extra
 * under the ALIPAY_RESULT action, limited by setPackage to this app's package, and then finishes
 * the activity. onCreate and onNewIntent both run forwardPayResult, so a later delivery to a live
 * instance is relayed in the same way.
 */
package com.melrimex.junxinshow.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Alipay callback host.
 * 本类仅把支付结果转发给应用，自身不处理支付逻辑。
 */
public final class AlipayEntryActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forwardPayResult();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // forwardPayResult reads getIntent(), so without setIntent the earlier intent's result
        // would be broadcast again.
        setIntent(intent);
        forwardPayResult();
    }

    public final void forwardPayResult() {
        // 确保每条分支都会执行 finish()
        try {
            String resultJson = getIntent().getStringExtra("result");
            if (resultJson == null) {
                finish();
                return;
            }

            try {
                Intent payIntent = new Intent("com.melrimex.junxinshow.payment.ALIPAY_RESULT");
                payIntent.setPackage(getPackageName());
                payIntent.putExtra("result", resultJson);
                sendBroadcast(payIntent);
            } catch (Exception e) {
                e.getMessage();
            } finally {
                finish();
            }
        } catch (Exception e) {
            e.getMessage();
            finish();
        }
    }
}
