/*
 * Opens MFCCreationResultActivity directly, with the extras the progress screen would pass, and
 * checks two outcomes. The helper open logs in, grants image reading and points result_images at
 * one picture on the backend; is_points_created chooses the case. With true, the image loads, save
 * inserts into MediaStore and share starts a chooser. With false, the membership dialog shows and
 * save and share stay disabled.
 */
package com.zalberio.nfghddfg.ui;

import static com.zalberio.nfghddfg.ui.UiTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.ui.activity.MFCCreationResultActivity;
import com.zalberio.nfghddfg.ui.dialog.MembershipPopupDialog;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The result screen as the creation progress opens it: a points creation is saved to MediaStore and shared; a non-member's other work meets the paywall. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UiTestSupport.CoreApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreationResultTest {
    private static MFCCreationResultActivity open(boolean pointsCreated) {
        UiTestSupport.login();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The list holds one URL built from the base address that ensureStarted returns, so the
        // screen loads the work from the backend.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MFCCreationResultActivity.class)
                .putExtra("result_type", 3).putExtra("is_points_created", pointsCreated)
                .putStringArrayListExtra("result_images", new ArrayList<>(Collections.singletonList(stubserver.BackendServer.ensureStarted() + "img/work.png")));
        return Robolectric.buildActivity(MFCCreationResultActivity.class, intent).setup().get();
    }

    @Test
    public void pointsCreationIsShownSavedAndShared() throws Exception {
        MFCCreationResultActivity page = open(true);
        // await advances the main looper 100 ms per round until the image load has set a drawable.
        await(() -> page.binding.ivSingleImage.getDrawable() != null);
        assertTrue(page.binding.ivSingleImage.getDrawable().getIntrinsicWidth() > 1); // the work, not the 1x1 error image
        page.binding.btnSave.performClick();
        // Waits for the toast that the save step shows; ShadowToast reports the text of the latest
        // toast.
        await(() -> "图片已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        // get(0) is the first insert the shadow resolver recorded, and it throws if save inserted
        // nothing.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(page.getContentResolver()).getInsertStatements().get(0).getUri());

        page.binding.btnShare.performClick();
        Intent chooser = UiTestSupport.nextStarted(page);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT, so that intent's action is
        // checked separately.
        assertEquals(Intent.ACTION_SEND, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
    }

    @Test
    public void otherWorkOfANonMemberMeetsThePaywall() throws Exception {
        MFCCreationResultActivity page = open(false);
        // The paywall appears asynchronously, so the wait also requires the dialog to be showing,
        // not just created.
        await(() -> ShadowDialog.getLatestDialog() instanceof MembershipPopupDialog && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(page.binding.btnSave.isEnabled());
        assertFalse(page.binding.btnShare.isEnabled());
        // The paywall offers its close icon.
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.ivClose).getVisibility());
    }
}
