package com.zalberio.nfghddfg.ui.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespMapVO;
import com.zalberio.nfghddfg.ui.UiSession;
import com.zalberio.nfghddfg.utils.PayPopManager;
import com.zalberio.nfghddfg.utils.TokenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The three legal pages open from the points screen's links with the app's parameters; customer service opens payPop's feedback page with token and pageType. */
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
        for (int i = 0; i < links.length; i++) {
            buy.findViewById(links[i]).performClick();
            String url = loadedUrl(shadowOf(buy).getNextStartedActivity());
            assertTrue(url, url.contains(pages[i]) && url.contains("&companyname=") && url.contains("&appemail="));
        }

        SzkjGoodsPayPopRespMapVO payPop = PayPopManager.getInstance().getPayPopData();
        String complaint = loadedUrl(new Intent(buy, MFCCustomerServiceActivity.class).putExtra("pageType", "2"));
        assertTrue(complaint, complaint.startsWith(payPop.getFeedbackUrl()) && complaint.contains("token=" + TokenManager.getUserAccessToken())
                && complaint.contains("pageType=2"));
        assertTrue(loadedUrl(new Intent(buy, MFCCustomerServiceActivity.class)).contains("pageType=1"));
        controller.pause().stop().destroy();
    }

    private static String loadedUrl(Intent intent) throws Exception {
        Activity page = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        return shadowOf(((MFCPrivacyPolicyActivity) page).webView).getLastLoadedUrl();
    }
}
