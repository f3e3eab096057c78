/*
 * Runs the Twelve home in audit mode, plus two narrower checks. The first test starts the real
 * launcher splash under DfnklieApplication with the backend's payPop view type set to 0 and
 * follows it to the Eight screen. It then builds a Twelve home and walks one template through
 * detail, gallery, photo page, creation progress and result. From the same home it opens the
 * profile and text to video, and a finally block restores view type 1 for later tests. The second
 * test adds two library faces and fills both sides of a two-face template. The third binds a
 * category row adapter directly, without the backend.
 */
package com.zalberio.nfghddfg.vest.weibao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zalberio.nfghddfg.DfnklieApplication;
import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.StandInTestRunner;
import com.zalberio.nfghddfg.ui.UiTestSupport;
import com.zalberio.nfghddfg.ui.activity.MFCSplashActivity;
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QWACreationProgressVestActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QWACreationResultActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZMyProfileActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZPhotoSelectionActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.TemplateDetailVestActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.WWAImageToVideoActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.WWAVestEightActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.WWAVestTwelveActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.CategoryWithHorizontalListAdapter;
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.PhotoSelectionDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Audit mode from the launcher (the app's splash keeps payPop and sets free mode), Twelve home: template -> detail ->
 * gallery photo -> photo page -> creation progress -> result; the profile in free mode; text to video, whose result page plays it.
 */
@RunWith(StandInTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "retrofit2", qualifiers = "w411dp-h3000dp")
public class TwelveFlowTest {

    @Test
    @Config(application = DfnklieApplication.class)
    public void templateBecomesAResult() throws Exception {
        WbSession.login(); // first: Retrofit is told to answer on the main looper before the splash builds one
        // View type 0 is set only after login and is undone in finally, so a failing step does not
        // leave it set for other tests.
        stubserver.BackendServer.setPayPopViewType(0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The splash is started with the package's launch intent, the way a launcher starts
            // it.
            MFCSplashActivity splash = Robolectric.buildActivity(MFCSplashActivity.class,
                    app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
            ShadowDialog.getLatestDialog().findViewById(R.id.ll_agreement_checkbox).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree).performClick();
            // The splash must lead to the Eight screen. The flow then continues on a separately
            // built Twelve home.
            WbSession.next(splash, WWAVestEightActivity.class);
            WWAVestTwelveActivity home = Robolectric.buildActivity(WWAVestTwelveActivity.class).setup().get();
            RecyclerView[] row = {null}; // the second category's (古风) template: no points, so the 30 of a new user stay for the video
            // Polls until the category list has laid out row 1 and that row's horizontal list has
            // laid out its first template. The inner list is stored through a one-element array,
            // because a lambda cannot assign a local variable.
            WbSession.idleUntil(() -> {
                RecyclerView.ViewHolder category = ((RecyclerView) home.findViewById(R.id.rvCategoryList)).findViewHolderForAdapterPosition(1);
                return category != null && (row[0] = category.itemView.findViewById(R.id.rvHorizontalList)).findViewHolderForAdapterPosition(0) != null;
            });
            row[0].findViewHolderForAdapterPosition(0).itemView.performClick();
            Intent toDetail = WbSession.next(home, TemplateDetailVestActivity.class);
            // 11003 is the id the backend gives the first template of the second category.
            assertEquals("11003", toDetail.getStringExtra("template_id"));

            TemplateDetailVestActivity detail = Robolectric.buildActivity(TemplateDetailVestActivity.class, toDetail).setup().get();
            // Start create is clicked on every poll until the photo selection dialog shows, since
            // earlier clicks may open nothing.
            WbSession.idleUntil(() -> { detail.findViewById(R.id.btnStartCreate).performClick(); return ShadowDialog.getLatestDialog() instanceof PhotoSelectionDialog; });
            // The dialog's own button starts the gallery, which is answered with WbSession's
            // photo.
            ShadowDialog.getLatestDialog().findViewById(R.id.btnStartCreate).performClick();
            ShadowActivity.IntentForResult gallery = shadowOf(detail).getNextStartedActivityForResult();
            shadowOf(detail).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(WbSession.photo()));
            Intent toPhoto = WbSession.next(detail, QZPhotoSelectionActivity.class);

            QZPhotoSelectionActivity photo = Robolectric.buildActivity(QZPhotoSelectionActivity.class, toPhoto).setup().get();
            WbSession.tap(photo.findViewById(R.id.btnStartCreate));
            // agree is called after the tap and before the progress page is awaited.
            WbSession.agree();
            Intent toProgress = WbSession.next(photo, QWACreationProgressVestActivity.class);

            QWACreationProgressVestActivity progress = Robolectric.buildActivity(QWACreationProgressVestActivity.class, toProgress).setup().get();
            // The progress page moves on to the result by itself, with no tap needed.
            Intent toResult = WbSession.next(progress, QWACreationResultActivity.class);
            QWACreationResultActivity result = Robolectric.buildActivity(QWACreationResultActivity.class, toResult).setup().get();
            // The result's title is the template's name, and its intent must carry at least one
            // result image.
            assertEquals("古风换装", ((android.widget.TextView) result.findViewById(R.id.tvTitle)).getText().toString());
            assertFalse(toResult.getStringArrayListExtra("result_images").isEmpty());

            WbSession.tap(home.findViewById(R.id.llMine));
            QZMyProfileActivity profile = Robolectric.buildActivity(QZMyProfileActivity.class, WbSession.next(home, QZMyProfileActivity.class)).setup().get();
            // In this mode, the profile opened from home must hide the VIP card.
            assertEquals(View.GONE, profile.findViewById(R.id.vip_card).getVisibility());

            WbSession.tap(home.findViewById(R.id.llTextToVideo));
            WWAImageToVideoActivity video = Robolectric.buildActivity(WWAImageToVideoActivity.class, WbSession.next(home, WWAImageToVideoActivity.class)).setup().get();
            ((EditText) video.findViewById(R.id.etInput)).setText("小猫在草地上奔跑");
            WbSession.tap(video.findViewById(R.id.btnGenerate));
            Intent toVideo = WbSession.next(video, QWACreationProgressVestActivity.class);
            // Text to video uses template 11732. Its progress and result pages are built the same
            // way, and the result page must play a video.
            assertEquals("11732", toVideo.getStringExtra("template_id"));
            Intent toPlayer = WbSession.next(Robolectric.buildActivity(QWACreationProgressVestActivity.class, toVideo).setup().get(), QWACreationResultActivity.class);
            UiTestSupport.assertPlaysAVideo(Robolectric.buildActivity(QWACreationResultActivity.class, toPlayer).setup().get());
        } finally {
            // Restores view type 1 whether or not the flow passed.
            stubserver.BackendServer.setPayPopViewType(1);
        }
    }

    /** A two-face template: the first library face fills the left side, and the next face picked goes to the right one. */
    @Test
    public void twoFacesFromTheLibraryFillBothSides() throws Exception {
        WbSession.login();
        for (String name : new String[] {"a", "b"}) {
            // Faces a and b are added to the library with image URLs on the backend server. Each
            // call waits for its answer before the detail page is built.
            WbSession.<Boolean>call(answer -> new PublicRepository().addUserImg(name, stubserver.BackendServer.ensureStarted() + "img/" + name + ".png", answer));
        }
        ActivityController<TemplateDetailVestActivity> page = Robolectric.buildActivity(TemplateDetailVestActivity.class,
                new Intent().putExtra("template_id", "11002")).setup();
        TemplateDetailVestActivity detail = page.get();
        WbSession.idleUntil(() -> "双人合照".equals(((TextView) detail.findViewById(R.id.tvTitle)).getText().toString()));
        page.pause().resume(); // back on the page (the two-face gallery is loaded on resume)
        RecyclerView gallery = detail.findViewById(R.id.rvFaceGallery);
        // More than one face must be listed before one is picked.
        WbSession.idleUntil(() -> gallery.getAdapter() != null && gallery.getAdapter().getItemCount() > 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the filled side hands over to the other
        // Position 1 is scrolled into view and laid out before its item is clicked. Once the
        // second side is filled, start create must be enabled.
        gallery.scrollToPosition(1);
        WbSession.idleUntil(() -> gallery.findViewHolderForAdapterPosition(1) != null);
        gallery.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(detail.findViewById(R.id.btnStartCreate).isEnabled());
    }

    @Test
    public void aRecycledCategoryRowLoadsMoreOfTheCategoryItShows() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The plain host activity gets the app theme so the row layout inflates with the app's
        // attributes.
        host.setTheme(R.style.AppTheme);
        SzkjModuleCategoryRespAPPVO first = new SzkjModuleCategoryRespAPPVO(1L, "热门", null, null, null);
        SzkjModuleCategoryRespAPPVO second = new SzkjModuleCategoryRespAPPVO(2L, "古风", null, null, null);
        List<String> loadMore = new ArrayList<>();
        // Each category has one template. The load-more callback records the name of the category
        // it is called for.
        CategoryWithHorizontalListAdapter adapter = new CategoryWithHorizontalListAdapter(List.of(first, second),
                Map.of(1L, List.of(new SzkjModuleRespAPPVO()), 2L, List.of(new SzkjModuleRespAPPVO())), null,
                category -> { loadMore.add(category.getName()); return Unit.INSTANCE; });
        // One view holder is created, bound to category 0 and then rebound to category 1 before
        // any layout, as happens when a RecyclerView recycles a row.
        CategoryWithHorizontalListAdapter.CategoryViewHolder row = adapter.onCreateViewHolder(new FrameLayout(host), 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1); // the row is reused for the second category before its list is laid out
        // Measuring at 1080 wide with an unspecified height, then laying the row out, lets the
        // inner list lay out its single template and reach its end.
        row.itemView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.itemView.layout(0, 0, 1080, row.itemView.getMeasuredHeight()); // one template: its end is reached at once
        // Only 古风 may be reported. A load for 热门, which the row showed first, would mean the row
        // still acted on its old binding.
        assertEquals(List.of("古风"), loadMore);
    }
}
