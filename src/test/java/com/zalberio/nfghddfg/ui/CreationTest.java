/*
 * Walks creation from TemplateDetailActivity through the progress screen to the result screen.
 * Robolectric only records started activities, so each test builds the started screen itself from
 * the intent the previous screen started. UiTestSupport.await advances the main looper clock 100
 * ms per round, which lets the progress screen's polling run. The tests cover the normal path,
 * back pressed during processing, a points shortfall that opens MFCPointsBuyActivity instead, and
 * a request id that fails polling until the screen closes.
 */
package com.zalberio.nfghddfg.ui;

import static com.zalberio.nfghddfg.ui.UiTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zalberio.nfghddfg.base.BaseRepository;
import com.zalberio.nfghddfg.model.SzkjMakeModuleRespAPPVO;
import com.zalberio.nfghddfg.repository.PublicRepository;
import com.zalberio.nfghddfg.ui.activity.MFCCreationProgressActivity;
import com.zalberio.nfghddfg.ui.activity.MFCCreationResultActivity;
import com.zalberio.nfghddfg.ui.activity.MFCPointsBuyActivity;
import com.zalberio.nfghddfg.ui.activity.TemplateDetailActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Creation from the template detail with a face of the library: progress while processing (back does not leave it), then the result; points purchase when short. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UiTestSupport.CoreApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreationTest {
    @Test
    public void pointsCreationShowsProgressThenOpensResult() throws Exception {
        // Logs in, adds a face to the library and waits until the detail's face gallery lists it.
        TemplateDetailActivity detail = UiTestSupport.detailWithFace("11001");
        detail.binding.btnStartCreate.performClick();
        Intent next = UiTestSupport.nextStarted(detail);
        assertEquals(MFCCreationProgressActivity.class.getName(), next.getComponent().getClassName());

        MFCCreationProgressActivity progress = Robolectric.buildActivity(MFCCreationProgressActivity.class, next).setup().get();
        await(() -> progress.binding.progressContainer.getVisibility() == View.VISIBLE);
        // Checks the order of events: while processing shows, the result screen has not been
        // started yet.
        assertNull(shadowOf(progress).peekNextStartedActivity());
        assertEquals(MFCCreationResultActivity.class.getName(), UiTestSupport.nextStarted(progress).getComponent().getClassName());
    }

    @Test
    public void backDuringCreationKeepsItGoing() throws Exception {
        TemplateDetailActivity detail = UiTestSupport.detailWithFace("11001");
        detail.binding.btnStartCreate.performClick();
        MFCCreationProgressActivity progress = Robolectric.buildActivity(MFCCreationProgressActivity.class, UiTestSupport.nextStarted(detail)).setup().get();
        await(() -> progress.binding.progressContainer.getVisibility() == View.VISIBLE);
        progress.onBackPressed(); // what the back key calls
        // Runs what the back press posted, so that the toast and any finish have happened before
        // the checks.
        ShadowLooper.idleMainLooper();
        // Back must neither finish the screen nor stop the creation: the result screen still opens
        // afterwards.
        assertFalse(progress.isFinishing());
        assertEquals("制作过程中无法返回，请等待制作完成", ShadowToast.getTextOfLatestToast());
        assertEquals(MFCCreationResultActivity.class.getName(), UiTestSupport.nextStarted(progress).getComponent().getClassName());
    }

    @Test
    public void tooFewPointsOpensPointsPurchase() throws Exception {
        UiTestSupport.login();
        // A creation request made by the test itself runs before the detail opens; the click that
        // follows is expected to lead to points purchase rather than progress.
        UiTestSupport.call((BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> answer) ->
                new PublicRepository().makeModuleWithImgIds(11732, 1, Collections.emptyList(), answer));
        TemplateDetailActivity detail = UiTestSupport.detailWithFace("11001");
        detail.binding.btnStartCreate.performClick();
        assertEquals(MFCPointsBuyActivity.class.getName(), UiTestSupport.nextStarted(detail).getComponent().getClassName());
    }

    @Test
    public void threePollingErrorsStopTheCreation() throws Exception {
        UiTestSupport.login();
        // No creation precedes this: the progress screen starts polling with a request id that the
        // backend does not know.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MFCCreationProgressActivity.class)
                .putExtra("template_id", "11001").putExtra("make_request_id", "no-such-request");
        Activity progress = Robolectric.buildActivity(MFCCreationProgressActivity.class, intent).setup().get();
        await(progress::isFinishing);
        // Three toasts, one per failed poll, come before the screen finishes; Robolectric's toast
        // count starts afresh in each test.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("制作记录不存在", ShadowToast.getTextOfLatestToast());
    }
}
