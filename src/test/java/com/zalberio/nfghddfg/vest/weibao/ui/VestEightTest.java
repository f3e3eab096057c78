/*
 * Robolectric tests of the WWAVestEightActivity creation flow and of helpers it relies on. The
 * page tests log in through WbSession, build the activity, then drive it with addPhoto, pick and
 * start, in that order: a photo comes back as the gallery result, a template is tapped in
 * rv_gallery, and start taps create and confirms the authorization dialog. Server answers arrive
 * on other threads, so every wait goes through WbSession.idleUntil and not a single looper idle.
 * The other tests call VestEightCheckPointsCallback, OPPOCompatibilityUtils and ImagePathAdapter
 * directly, with no page.
 */
package com.zalberio.nfghddfg.vest.weibao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZPointsBuyActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.WWAVestEightActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.VestEightCheckPointsCallback;
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.VestEightFragment;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO;
import com.zalberio.nfghddfg.vest.weibao.utils.ImagePathAdapter;
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils;
import com.zalberio.nfghddfg.vest.weibao.utils.OPPOCompatibilityUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/** The audit home: pick a template, add a gallery photo, start; the creation runs at the stand-in and its result shows and saves. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "retrofit2", qualifiers = "w411dp-h3000dp")
public class VestEightTest {

    /**
     * Main path: template 0 is affordable for a new user, so the creation runs to a shown result,
     * and saving that result ends in the 保存成功 toast with the loading dialog closed.
     */
    @Test
    public void photoBecomesAResultOnThePage() throws Exception {
        // Login comes before the activity is built, so its stores, RetrofitManager and device
        // session exist when the page starts loading.
        WbSession.login();
        WWAVestEightActivity page = Robolectric.buildActivity(WWAVestEightActivity.class).setup().get();
        addPhoto(page);
        pick(page, 0);
        start(page);
        View result = page.findViewById(R.id.resultContainer);
        // The result container turns visible only once the creation answer has arrived, so this
        // polls instead of asserting at once.
        WbSession.idleUntil(() -> result.getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, page.findViewById(R.id.resultIvSingleImage).getVisibility());
        // The creating mask must be gone once the result shows; the two checks together catch a
        // result drawn under a mask that was never hidden.
        assertEquals(View.GONE, page.findViewById(R.id.creatingMask).getVisibility());

        page.findViewById(R.id.btnResultSave).performClick();
        // Both conditions are needed, because the toast can already be shown while the loading
        // dialog is still up.
        WbSession.idleUntil(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()) && !LoadingDialogUtils.isShowing());
    }

    @Test
    public void tooFewPointsOpensPointsBuy() throws Exception {
        WbSession.login();
        WWAVestEightActivity page = Robolectric.buildActivity(WWAVestEightActivity.class).setup().get();
        addPhoto(page);
        pick(page, 1); // 40 points; a new user has 30
        start(page);
        // peek leaves the intent in the queue, so the wait can check it again and again; the get
        // on the next line then takes it off.
        WbSession.idleUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(QZPointsBuyActivity.class.getName(), next.getComponent().getClassName());
        // The points extra carries the user's balance, 30 here, and not the 40 the template costs;
        // the -1 default makes a missing extra fail instead of reading as zero.
        assertEquals(30, next.getIntExtra("points", -1));
    }

    @Test
    public void pointsAnswerAfterLeavingTheTabIsDropped() throws Exception {
        WbSession.login();
        VestEightFragment left = new VestEightFragment(); // attached to nothing, as after the user left before the answer
        SzkjUserRespAPPVO user = new SzkjUserRespAPPVO();
        user.setPoints(30);
        SzkjModuleRespAPPVO module = new SzkjModuleRespAPPVO();
        // Baseline count, so the final assertion checks only that none of the three calls below
        // added a toast.
        int toasts = ShadowToast.shownToastCount();
        // Covers the callback's three outcomes: 40 needed against 30 held, 20 needed against 30
        // held, and an error answer; with the fragment attached to nothing, each must return
        // without showing anything.
        new VestEightCheckPointsCallback(40, left, module).onSuccess(user);
        new VestEightCheckPointsCallback(20, left, module).onSuccess(user);
        new VestEightCheckPointsCallback(40, left, module).onError(500, "busy");
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /** A video or picture that would only reach the app's own storage (MediaStore refuses the row, no folder takes the file) is not reported saved. */
    @Test
    public void mediaLeftOnlyInTheAppsOwnStorageIsNotSaved() throws Exception {
        // Registers a provider under MediaStore's authority whose insert returns null and whose
        // query returns no cursor, so every MediaStore write in the two calls below is refused.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri u) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        Environment.getExternalStorageDirectory().mkdirs();
        // Each of these names gets a plain file at the storage root and a work/x path under its
        // public directory, so the name is already taken when a save tries it.
        for (String name : new String[] {"Movies", "DCIM", "Pictures", "OPPO", "HyShow", "Download", "Downloads"}) {
            new File(Environment.getExternalStorageDirectory(), name).createNewFile();
            new File(Environment.getExternalStoragePublicDirectory(name), "work/x").mkdirs(); // the name is taken by a folder
        }
        // With MediaStore refusing inserts and every one of these names taken, saveVideoEnhanced
        // must report false; its source is an image URL on the BackendServer.
        assertFalse(OPPOCompatibilityUtils.INSTANCE.saveVideoEnhanced(
                RuntimeEnvironment.getApplication(), BackendServer.ensureStarted() + "img/work.png", "work"));
        assertFalse(OPPOCompatibilityUtils.INSTANCE.saveImageEnhanced(
                RuntimeEnvironment.getApplication(), android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888), "work"));
    }

    /** Another app's content URI whose path names one of this app's own files is not taken as the photo's path. */
    @Test
    public void otherAppsUriNamingAPrivateFileIsNotThePhoto() throws Exception {
        // A real file in the app's private files dir, so a path resolved to it would point at
        // something that exists on disk.
        java.io.File own = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "own.jpg");
        java.nio.file.Files.write(own.toPath(), new byte[] {1});
        // The authority belongs to another app, but the URI's path is exactly the private file's
        // path.
        android.net.Uri uri = android.net.Uri.parse("content://other.app" + own.getPath());
        assertNotEquals(own.getPath(), ImagePathAdapter.INSTANCE.getUnifiedImagePath(RuntimeEnvironment.getApplication(), uri));
        // Second form: a document URI whose id is raw: followed by the same private path, encoded
        // so that it stays a single path segment.
        uri = android.net.Uri.parse("content://other.app/document/" + android.net.Uri.encode("raw:" + own.getPath()));
        assertNotEquals(own.getPath(), ImagePathAdapter.INSTANCE.getUnifiedImagePath(RuntimeEnvironment.getApplication(), uri));
    }

    /**
     * Waits until the gallery has an item at the position and a bound view holder for it; the
     * scroll is needed because RecyclerView binds holders only for items it has laid out.
     */
    static void pick(WWAVestEightActivity page, int position) throws Exception {
        WbSession.idleUntil(() -> {
            RecyclerView gallery = page.findViewById(R.id.rv_gallery);
            if (gallery == null || gallery.getAdapter().getItemCount() <= position) return false;
            gallery.scrollToPosition(position);
            return gallery.findViewHolderForAdapterPosition(position) != null;
        });
        // Looked up again because the lambda's local variable is out of scope here.
        RecyclerView gallery = page.findViewById(R.id.rv_gallery);
        gallery.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static void addPhoto(Activity page) throws Exception {
        page.findViewById(R.id.imgAdd).performClick();
        // Clicking imgAdd starts a pick for result; answering it with RESULT_OK and the photo URI
        // plays the user's choice of that picture.
        ShadowActivity.IntentForResult gallery = shadowOf(page).getNextStartedActivityForResult();
        shadowOf(page).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(WbSession.photo()));
        // Clears the remaining queued starts, so later waits on the next started activity, such as
        // the points-buy check, see only what started after the photo was added.
        shadowOf(page).clearNextStartedActivities();
    }

    /**
     * Taps create, then confirms the authorization dialog that comes up before the creation runs.
     */
    static void start(Activity page) throws Exception {
        page.findViewById(R.id.tvStartCreate).performClick();
        WbSession.agree();
    }
}
