/*
 * Exercises login and token handling against the local backend on a plain Application, so each
 * test first initializes utilcode, MMKV and Retrofit itself. LoginManager and PublicRepository
 * report through callbacks that complete CompletableFutures, and timed gets bound each wait. The
 * first test checks the stored token and recovery from a token the server rejects. The second
 * captures what the HTTP client logs through java.util.logging and searches it for the token.
 */
package com.zalberio.nfghddfg.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tencent.mmkv.MMKV;
import com.zalberio.nfghddfg.base.BaseRepository;
import com.zalberio.nfghddfg.model.AppAuthLoginRespVO;
import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO;
import com.zalberio.nfghddfg.repository.PublicRepository;
import com.zalberio.nfghddfg.utils.LoginManager;
import com.zalberio.nfghddfg.utils.MMKVManager;
import com.zalberio.nfghddfg.utils.TokenManager;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.zalberio.nfghddfg.StandInTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Login stores the token in MMKV, requests carry it, and a 401 gets a new one by logging in again. */
@RunWith(StandInTestRunner.class)
@Config(application = Application.class)
public class TokenFlowTest {

    @Test
    public void loginStoresTokenAndA401RefreshesOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        com.blankj.utilcode.util.Utils.init(app); // on a device utilcode's manifest provider does this
        MMKVManager.init(app);
        // Initialization is repeated in each test because the sandbox gives every test a fresh
        // Application.
        RetrofitManager.init(app);

        CompletableFuture<String> login = new CompletableFuture<>();
        LoginManager.getInstance(app).login(new LoginManager.LoginCallback() {
            @Override public void onSuccess(AppAuthLoginRespVO data) { login.complete(data.getAccessToken()); }
            @Override public void onFailure(String errorMsg) { login.completeExceptionally(new AssertionError(errorMsg)); }
        });
        String token = login.get(10, TimeUnit.SECONDS);
        // The default "" makes a missing key fail the comparison against the login's token.
        assertEquals(token, MMKV.defaultMMKV().decodeString("userAccessToken", ""));
        assertTrue(userInfo().getId() != null);
        assertEquals("the stored token is sent, no refresh needed", token, TokenManager.getUserAccessToken());

        // the server no longer knows the stored token: the call is answered after one refresh
        TokenManager.setUserAccessToken("expired0000000000");
        // Succeeding with an id means the rejected request was retried after the refresh rather
        // than simply failing.
        SzkjUserRespAPPVO user = userInfo();
        assertTrue(user.getId() != null);
        String refreshed = TokenManager.getUserAccessToken();
        assertFalse(refreshed.isEmpty());
        // A value that is non-empty and differs from the planted one shows that the refresh stored
        // a new token.
        assertNotEquals("expired0000000000", refreshed);
    }

    @Test
    public void theTokenIsNotWrittenToTheLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        com.blankj.utilcode.util.Utils.init(app);
        MMKVManager.init(app);
        RetrofitManager.init(app);
        // A CopyOnWriteArrayList is used because records can be published from the client's
        // threads while the test iterates the list later.
        List<String> logged = new CopyOnWriteArrayList<>();
        Handler okhttpLog = new Handler() { // where the HTTP client's log goes on this host
            @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        Logger logger = Logger.getLogger(OkHttpClient.class.getName());
        // The handler is attached before login, so the login request's own log lines are captured
        // too.
        logger.addHandler(okhttpLog);
        try {
            CompletableFuture<String> login = new CompletableFuture<>();
            LoginManager.getInstance(app).login(new LoginManager.LoginCallback() {
                @Override public void onSuccess(AppAuthLoginRespVO data) { login.complete(data.getAccessToken()); }
                @Override public void onFailure(String errorMsg) { login.completeExceptionally(new AssertionError(errorMsg)); }
            });
            String token = login.get(10, TimeUnit.SECONDS);
            assertTrue(userInfo().getId() != null);
            for (String line : logged) {
                assertFalse(line, line.contains(token));
            }
        } finally {
            // Removed in finally because the logger is shared, so the handler must not outlive
            // this test even when an assertion fails.
            logger.removeHandler(okhttpLog);
        }
    }

    private static SzkjUserRespAPPVO userInfo() throws Exception {
        CompletableFuture<SzkjUserRespAPPVO> f = new CompletableFuture<>();
        new PublicRepository().getUserInfo(new BaseRepository.OnResponseListener<SzkjUserRespAPPVO>() {
            @Override public void onSuccess(SzkjUserRespAPPVO data) { f.complete(data); }
            @Override public void onError(int code, String message) { f.completeExceptionally(new AssertionError(code + " " + message)); }
        });
        // Fifteen seconds bounds the call, including any refresh and retry it triggers.
        return f.get(15, TimeUnit.SECONDS);
    }
}
