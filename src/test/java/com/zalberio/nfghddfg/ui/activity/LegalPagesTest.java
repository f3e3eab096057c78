/*
 * Checks the web pages reached from the points screen and from customer service. The static block
 * starts the backend server before any test runs. loadedUrl builds whichever activity an intent
 * names and returns the URL its WebView last loaded. The tests use it both on intents captured
 * after a click and on intents built directly. Expected URL parts come from PayPopManager's pay
 * pop data and from TokenManager's access token, both filled by UiSession.login.
 */
package com.zalberio.nfghddfg.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespMapVO;
import com.zalberio.nfghddfg.ui.UiSession;
import com.zalberio.nfghddfg.utils.PayPopManager;
import com.zalberio.nfghddfg.utils.TokenManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The three legal pages open from the points screen's links with the app's parameters; customer service opens payPop's feedback page with token and pageType, and answers window.Android. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LegalPagesTest {
    static { stubserver.BackendServer.ensureStarted(); }

    @Test
    public void pagesOpenWithTheirParameters() throws Exception {
        UiSession.login();
        ActivityController<MFCPointsBuyActivity> controller = Robolectric.buildActivity(MFCPointsBuyActivity.class).setup();
        MFCPointsBuyActivity buy = controller.get();
        String[] pages = {"privacyPolicyAZ.html?appname=", "userAgreementAZ.html?appname=", "MembershipServiceAZ.html?appname="};
        int[] links = {R.id.tvPrivacyPolicy, R.id.tvUserAgreement, R.id.tvMembershipServiceAgreement};
        // pages and links are parallel arrays, so link i must lead to page fragment i.
        for (int i = 0; i < links.length; i++) {
            buy.findViewById(links[i]).performClick();
            // getNextStartedActivity takes the intent off the queue, so the next pass reads the
            // intent from the next click.
            String url = loadedUrl(shadowOf(buy).getNextStartedActivity());
            assertTrue(url, url.contains(pages[i]) && url.contains("&companyname=") && url.contains("&appemail="));
        }

        SzkjGoodsPayPopRespMapVO payPop = PayPopManager.getInstance().getPayPopData();
        String complaint = loadedUrl(new Intent(buy, MFCCustomerServiceActivity.class).putExtra("pageType", "2"));
        assertTrue(complaint, complaint.startsWith(payPop.getFeedbackUrl()) && complaint.contains("token=" + TokenManager.getUserAccessToken())
                && complaint.contains("pageType=2"));
        // With no pageType extra, the customer service page falls back to pageType=1.
        assertTrue(loadedUrl(new Intent(buy, MFCCustomerServiceActivity.class)).contains("pageType=1"));
        controller.pause().stop().destroy();
    }

    @Test
    public void feedbackPageAnswersTheBridge() throws Exception {
        UiSession.login();
        MFCCustomerServiceActivity page = Robolectric.buildActivity(MFCCustomerServiceActivity.class,
                new Intent().putExtra("pageType", "2")).setup().get();
        assertEquals("举报投诉", ((TextView) page.findViewById(R.id.tvTitle)).getText().toString());
        Object bridge = shadowOf((WebView) page.findViewById(R.id.webView)).getJavascriptInterface("Android");

        // The bridge's class is not referenced here, so its methods are called by reflection.
        bridge.getClass().getMethod("selectImage").invoke(bridge);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Uri image = Uri.parse("content://media/external/images/media/7");
        // receiveResult returns that started intent with RESULT_OK and an image Uri, as a picker
        // would.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(image));
        // getSelectedImage answers with the Uri as a string.
        assertEquals(image.toString(), bridge.getClass().getMethod("getSelectedImage").invoke(bridge));

        bridge.getClass().getMethod("closePage").invoke(bridge);
        assertTrue(page.isFinishing());
    }

    @Test
    public void thePrivacyPageClearsTheWebViewCache() throws Exception {
        UiSession.login();
        // Clearing preferences makes this open count as the first H5 page.
        com.zalberio.nfghddfg.utils.SharedPreferencesManager.getInstance().clearAll(); // as on a fresh install
        // A non-empty file under the cache's WebView folder gives the page something to delete.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "WebView/Default/HTTP Cache/index");
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(1);
        }
        Robolectric.buildActivity(MFCPrivacyPolicyActivity.class).setup();
        assertFalse(cached.exists()); // the first H5 page after install clears what an earlier WebView cached
    }

    private static String loadedUrl(Intent intent) throws Exception {
        // The intent is passed into buildActivity so the page receives its extras.
        Activity page = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // MFCPrivacyPolicyActivity exposes its WebView as a field, and the other pages are
        // searched by R.id.webView.
        WebView web = page instanceof MFCPrivacyPolicyActivity ? ((MFCPrivacyPolicyActivity) page).webView : page.findViewById(R.id.webView);
        return shadowOf(web).getLastLoadedUrl();
    }
}
