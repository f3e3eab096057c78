/*
 * Drives MFCJSInterface without loading a page. call() builds the JSON body a page would send,
 * hands it to bridge.call, idles the main looper, and parses the reply from the script the shadow
 * WebView last evaluated. Router calls are checked instead through the activities started and
 * broadcasts sent on the Application. The WebView and bridge are fields, so JUnit's new instance
 * per test gives each test its own pair.
 */
package com.zalberio.nfghddfg.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO;
import com.zalberio.nfghddfg.repository.PublicRepository;
import com.zalberio.nfghddfg.ui.activity.MFCMyProfileActivity;
import com.zalberio.nfghddfg.ui.activity.MembershipActivity;
import com.zalberio.nfghddfg.ui.activity.TemplateDetailActivity;
import com.zalberio.nfghddfg.ui.UiSession;
import com.zalberio.nfghddfg.utils.UserInfoManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.zalberio.nfghddfg.StandInTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A page's calls to window.MFCNative.call(method, json) come back through window.MFCBridge._onCallback. */
@RunWith(StandInTestRunner.class)
public class JSBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WebView webView = new WebView(app);
    private final MFCJSInterface bridge = new MFCJSInterface(webView);

    @Test
    public void pageCallsAreAnswered() throws Exception {
        UiSession.login();

        // The expected names, ids and images are the data the local backend serves. Lists sit
        // under data.data in each reply.
        JSONObject tabs = call("common.getTabList", new JSONObject());
        assertEquals("热门", tabs.getJSONObject("data").getJSONArray("data").getJSONObject(0).getString("name"));
        assertEquals(101, call("common.getCategoryList", new JSONObject().put("tabId", 1))
                .getJSONObject("data").getJSONArray("data").getJSONObject(0).getInt("id"));
        assertTrue(call("common.getTemplateList", new JSONObject().put("tabId", 1).put("categoryId", 101))
                .getJSONObject("data").getJSONArray("data").length() > 0);
        assertFalse(call("common.getBannerList", new JSONObject().put("tabId", 1))
                .getJSONObject("data").getJSONArray("data").getJSONObject(0).getString("image").isEmpty());
        // Only checks that the reply's data carries no "error" key.
        assertFalse(call("common.getUserWorks", new JSONObject()).getJSONObject("data").has("error"));

        // Router calls leave no reply to inspect. Their effect is read from the Application, which
        // is the context the WebView was built on.
        call("router.openTemplate", new JSONObject().put("id", "11001"));
        assertEquals(TemplateDetailActivity.class.getName(), nextStarted());
        call("router.openPage", new JSONObject().put("name", "myProfile"));
        assertEquals(MFCMyProfileActivity.class.getName(), nextStarted());
        call("router.switchTab", new JSONObject().put("id", "works"));
        // get(0) relies on switchTab being the first broadcast this test sends.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("works", broadcast.getStringExtra("tabId"));
        call("pay.showVip", new JSONObject().put("entry", "wap"));
        assertEquals(MembershipActivity.class.getName(), nextStarted());
        assertTrue(call("token.refresh", new JSONObject()).getJSONObject("data").getBoolean("refreshed"));

        // readFiles is expected to be refused, answering with code 1002 instead of data.
        assertEquals(1002, call("common.readFiles", new JSONObject()).getInt("code"));
    }

    @Test
    public void pageSeesTheCurrentUser() throws Exception {
        UiSession.login();
        SzkjUserRespAPPVO user = refreshedUser(); // as the main screen does on resume
        JSONObject info = call("common.getUserInfo", new JSONObject()).getJSONObject("data");
        assertEquals(String.valueOf(user.getId()), info.getString("uid"));
        assertEquals(30, info.getInt("points"));
        assertFalse(info.getBoolean("isVip"));

        // The timed get makes sure the order exists before markOrderPaid runs.
        UiSession.<String>call(a -> new PublicRepository().createOrder(1, 131, a)).get(10, TimeUnit.SECONDS);
        assertTrue(stubserver.BackendServer.markOrderPaid(null)); // the month membership, paid by this test's own call
        refreshedUser(); // as the membership screen does once paid
        // The second getUserInfo comes only after refreshedUser, so the bridge must report the
        // refreshed membership.
        assertTrue(call("common.getUserInfo", new JSONObject()).getJSONObject("data").getBoolean("isVip"));
    }

    private SzkjUserRespAPPVO refreshedUser() throws Exception {
        CompletableFuture<SzkjUserRespAPPVO> user = new CompletableFuture<>();
        // The callback completes the future either way. get() then returns the user, or throws the
        // AssertionError wrapped in an ExecutionException.
        UserInfoManager.Companion.getInstance().refreshUserInfo(new UserInfoManager.UserInfoCallback() {
            @Override public void onSuccess(SzkjUserRespAPPVO userInfo) { user.complete(userInfo); }
            @Override public void onError(int code, String errorMsg) { user.completeExceptionally(new AssertionError(errorMsg)); }
        });
        // idleUntil runs posted work until one of the two callbacks has fired.
        UiSession.idleUntil(user::isDone);
        return user.get();
    }

    /** The reply that the page's window.MFCBridge._onCallback(callbackId, reply) receives. */
    private JSONObject call(String method, JSONObject params) throws Exception {
        // The callbackId is built from the method: "token.refresh" gives "cb-token.refresh", which
        // is what the prefix below expects.
        String body = new JSONObject().put("method", method).put("params", params)
                .put("callbackId", "cb-" + method).put("ts", System.currentTimeMillis()).toString();
        bridge.call(method, body);
        ShadowLooper.idleMainLooper();
        // Only the last evaluated script is read, so each reply must be posted by the time the
        // looper is idle and before the next call.
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "window.MFCBridge && window.MFCBridge._onCallback(\"cb-" + method + "\", ";
        assertTrue(js, js.startsWith(prefix));
        // Dropping the prefix and the final ")" leaves the reply object: _onCallback("cb-x",
        // {...}) becomes {...}.
        return new JSONObject(js.substring(prefix.length(), js.length() - 1));
    }

    private String nextStarted() {
        // getNextStartedActivity removes the intent it returns, so each check sees only the
        // activity started since the previous check.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }
}
