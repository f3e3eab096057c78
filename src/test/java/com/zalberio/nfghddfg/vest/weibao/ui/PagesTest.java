/*
 * Drives two screens under Robolectric and checks which web pages they load and how a page's
 * JavaScript bridge behaves. The first test taps each agreement link on the points-buy screen in
 * turn and builds each started activity with the local open helper. For each one it reads the
 * WebView's last loaded URL. It then fetches payPop, saves it in PayPopManager before the profile
 * screen is built, and follows the complaint entry. The second test calls the bridge's selectImage
 * directly and checks the camera intent's output URI.
 */
package com.zalberio.nfghddfg.vest.weibao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespMapVO;
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QWACustomerServiceActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZMyProfileActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZPointsBuyActivity;
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager;
import com.zalberio.nfghddfg.vest.weibao.utils.TokenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The points screen's three agreement links open their pages; the profile's complaint entry opens payPop's feedback page, whose JS bridge toasts and closes it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "retrofit2", qualifiers = "w411dp-h3000dp")
public class PagesTest {

    @Test
    public void agreementsAndCustomerService() throws Exception {
        // Login comes first, because the feedback URL check below compares against the access
        // token this session holds.
        WbSession.login();
        QZPointsBuyActivity buy = Robolectric.buildActivity(QZPointsBuyActivity.class).setup().get();
        // pages[i] and links[i] are paired by index. Tapping links[0] must load a URL containing
        // pages[0], and so on, so both arrays must keep the same order and length.
        String[] pages = {"userAgreementAZ.html?appname=", "privacyPolicyAZ.html?appname=", "MembershipServiceAZ.html?appname="};
        int[] links = {R.id.tvUserAgreement, R.id.tvPrivacyPolicy, R.id.tvMembershipServiceAgreement};
        for (int i = 0; i < links.length; i++) {
            WbSession.tap(buy.findViewById(links[i]));
            // getNextStartedActivity pops the intent the tap started, and open builds that
            // activity. If a tap started nothing, the intent is null and open throws on
            // getComponent.
            String url = shadowOf((WebView) open(shadowOf(buy).getNextStartedActivity()).findViewById(R.id.webView)).getLastLoadedUrl();
            assertTrue(url, url.contains(pages[i]));
        }

        // payPop is fetched and saved before the profile is built, so it is in place when the
        // profile and the service page are created. The same object supplies the expected URL
        // prefix below.
        SzkjGoodsPayPopRespMapVO payPop = WbSession.call(new PublicRepository()::getPayPopList);
        PayPopManager.getInstance().savePayPopData(payPop);
        QZMyProfileActivity profile = Robolectric.buildActivity(QZMyProfileActivity.class).setup().get();
        WbSession.tap(profile.findViewById(R.id.item_contact));
        Activity service = open(WbSession.next(profile, QWACustomerServiceActivity.class));
        WebView web = service.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL must begin with the feedback URL and carry both the current token and
        // pageType=2. The first argument prints the actual URL when this fails.
        assertTrue(url, url.startsWith(payPop.getFeedbackUrl()) && url.contains("token=" + TokenManager.getUserAccessToken()) && url.contains("pageType=2"));
        // The bridge's class is not referenced here, so its methods are looked up by name.
        // Renaming showToast or nativeClick, or changing their single String parameter, makes
        // getMethod throw NoSuchMethodException.
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        bridge.getClass().getMethod("showToast", String.class).invoke(bridge, "已提交");
        // The condition is polled rather than checked once, since the toast may only appear after
        // queued main-looper work.
        WbSession.idleUntil(() -> "已提交".equals(ShadowToast.getTextOfLatestToast()));
        // The closeClicked event sent as JSON is expected to finish the service activity.
        bridge.getClass().getMethod("nativeClick", String.class).invoke(bridge, "{\"event\":\"closeClicked\"}");
        WbSession.idleUntil(service::isFinishing);
    }

    @Test
    public void theCameraWritesThroughTheFileProvider() throws Exception {
        WbSession.login();
        // The service page is built directly with pageType 2 in its intent, without going through
        // the profile.
        Activity service = Robolectric.buildActivity(QWACustomerServiceActivity.class, new Intent().putExtra("pageType", "2")).setup().get();
        Object bridge = shadowOf((WebView) service.findViewById(R.id.webView)).getJavascriptInterface("Android");
        // selectImage is expected to show a chooser dialog. Clicking item 0 of its list is
        // expected to start the camera with an output URI.
        bridge.getClass().getMethod("selectImage").invoke(bridge);
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // EXTRA_OUTPUT is where the camera app would write the picture, so its scheme must be
        // content rather than file.
        Uri output = shadowOf(service).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme()); // a file:// uri handed to the camera app throws on Android 7+
    }

    /**
     * Builds and sets up the activity named by the intent's component, loading the class by name.
     * An intent without an explicit component throws here, and a class that is not an Activity
     * fails asSubclass.
     */
    private static Activity open(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }
}
