/*
 * Exercises the profile screen with a logged-in session. One test adds a gallery face and deletes
 * it, redeems a code, and logs out and back in through the splash. Another feeds a large
 * EXIF-rotated photo and reads back the uploaded image, and a third searches the captured logs for
 * the access token. Gallery picks are simulated by taking the intent the page started for a result
 * and answering it with receiveResult. Faces are counted through the RecyclerView adapter, and the
 * uploaded image is fetched from the face library's last entry once the adapter shows it.
 */
package com.zalberio.nfghddfg.vest.weibao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import android.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO;
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository;
import com.zalberio.nfghddfg.vest.weibao.base.MainActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZMyProfileActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZSplashActivity;
import com.zalberio.nfghddfg.vest.weibao.utils.MMKVManager;
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Profile: a gallery photo joins the face library and is deleted again; a redeem code makes a member; logout goes back to the splash, which logs in afresh and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "retrofit2", qualifiers = "w411dp-h3000dp")
public class ProfileTest {

    @Test
    public void faceAddDeleteRedeemLogout() throws Exception {
        WbSession.login();
        QZMyProfileActivity page = Robolectric.buildActivity(QZMyProfileActivity.class).setup().get();
        RecyclerView faces = page.findViewById(R.id.rv_faces);

        // The camera icon opens a dialog, and its create button starts the gallery for a result.
        page.findViewById(R.id.iv_camera).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnStartCreate).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(page).getNextStartedActivityForResult();
        // receiveResult answers that same gallery intent with RESULT_OK and the photo URI as the
        // picked item.
        shadowOf(page).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(WbSession.photo()));
        WbSession.agree();
        // The wait also covers the view holder at position 0, which shows the row has been laid
        // out, since its delete button is clicked next.
        WbSession.idleUntil(() -> faces.getAdapter() != null && faces.getAdapter().getItemCount() == 1 && faces.findViewHolderForAdapterPosition(0) != null);

        // Delete asks for confirmation in a framework AlertDialog. Its positive button confirms,
        // and the list must then become empty.
        faces.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WbSession.idleUntil(() -> faces.getAdapter().getItemCount() == 0);

        // The redeem dialog takes VIPWEEK as the code, and success is measured by UserInfoManager
        // reporting an active membership.
        page.findViewById(R.id.item_redeem_code).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_redeem_code)).setText("VIPWEEK");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_redeem).performClick();
        WbSession.idleUntil(() -> UserInfoManager.Companion.getInstance().isActiveMember());

        // Settings opens a dialog whose confirm button logs out.
        page.findViewById(R.id.iv_setting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        Intent splash = WbSession.next(page, QZSplashActivity.class);
        // Logging out must clear the task through the splash intent's flags and must finish the
        // profile.
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(page.isFinishing());

        // The splash is rebuilt from that same intent, to show that a fresh login works after
        // logout.
        QZSplashActivity again = Robolectric.buildActivity(QZSplashActivity.class, splash).setup().get();
        // The agreement checkbox row is ticked before agree is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_agreement_checkbox).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree).performClick();
        View start = again.findViewById(R.id.btn_start), next = again.findViewById(R.id.btn_continue);
        // The splash can show either a start button or a continue button. The wait ends when the
        // logo is gone or continue is visible. Start is clicked only if continue isn't showing
        // yet, and continue then leads to MainActivity.
        WbSession.idleUntil(() -> again.findViewById(R.id.iv_logo).getVisibility() == View.GONE || next.getVisibility() == View.VISIBLE);
        if (next.getVisibility() != View.VISIBLE) start.performClick();
        next.performClick();
        WbSession.next(again, MainActivity.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLargeTurnedPhotoIsUploadedUpright() throws Exception {
        WbSession.login();
        // a camera photo stored 2400x1200 whose EXIF turns it a quarter: it shows 1200x2400
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "turned.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The stored pixels are 2400 wide and 1200 high. Only the EXIF tag written next
            // carries the quarter turn.
            Bitmap.createBitmap(2400, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // The orientation is saved into the file itself, so the upright result can only come from
        // reading EXIF.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        QZMyProfileActivity page = Robolectric.buildActivity(QZMyProfileActivity.class).setup().get();
        RecyclerView faces = page.findViewById(R.id.rv_faces);

        page.findViewById(R.id.iv_camera).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnStartCreate).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(page).getNextStartedActivityForResult();
        // A file URI to this cache file is returned from the gallery, in place of WbSession's
        // usual photo.
        shadowOf(page).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        WbSession.agree();
        WbSession.idleUntil(() -> faces.getAdapter() != null && faces.getAdapter().getItemCount() == 1);

        // The last face library entry is taken as the one just uploaded, and its URL is opened and
        // decoded.
        List<SzkjUserImgRespAPPVO> library = WbSession.call(new PublicRepository()::getFaceLibraryList);
        Bitmap uploaded;
        try (InputStream in = new URL(library.get(library.size() - 1).getUrl()).openStream()) {
            uploaded = BitmapFactory.decodeStream(in);
        }
        // 1000x2000 keeps the shown 1:2 portrait shape at a smaller size. A width below the height
        // proves the rotation was applied, and the sizes prove the image was scaled down from
        // 1200x2400.
        assertEquals(1000, uploaded.getWidth());
        assertEquals(2000, uploaded.getHeight());
    }

    @Test
    public void theTokenIsNotWrittenToTheLog() throws Exception {
        WbSession.login();
        String token = MMKVManager.getUserAccessToken();
        // The token must be non-empty, since an empty string is contained in every message and
        // would fail every check below.
        assertFalse(token.isEmpty());
        // Each captured log message is searched for the token, and the offending message is
        // printed on failure.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg != null && item.msg.contains(token));
        }
    }
}
