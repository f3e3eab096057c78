/*
 * Feeds gallery files through TemplateDetailActivity and MFCPhotoSelectionActivity and checks what
 * reaches the face library and the detail. pick clicks the camera button and the tips dialog's
 * start button, answers the gallery request with a file Uri, builds the photo screen from the
 * request the detail starts next and confirms its dialog. The tests then wait for the photo
 * screen's RESULT_OK and hand its result back to the detail themselves. They cover filling both
 * sides with the ids the creation sends, EXIF rotation and scaling of the upload, round samples in
 * the tips dialog, and a file that is no picture being refused before any photo screen opens.
 */
package com.zalberio.nfghddfg.ui;

import static com.zalberio.nfghddfg.ui.UiTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO;
import com.zalberio.nfghddfg.repository.PublicRepository;
import com.zalberio.nfghddfg.ui.activity.MFCPhotoSelectionActivity;
import com.zalberio.nfghddfg.ui.activity.TemplateDetailActivity;
import com.zalberio.nfghddfg.ui.dialog.ErrorDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** A photo from the gallery on the template detail (two faces): the photo screen uploads it into the face library and the detail fills the chosen side with it; a second photo fills the other side and the creation sends both. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UiTestSupport.CoreApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacePhotoTest {
    /** Picks the file in the gallery from the detail's camera button and confirms it on the photo screen. */
    private static MFCPhotoSelectionActivity pick(TemplateDetailActivity detail, File file) {
        // Granted first, so the gallery picking is reached with image reading allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        detail.binding.ivCamera.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnStartCreate).performClick();
        await(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        // Robolectric delivers no results by itself: the file's Uri is returned as the gallery's
        // answer to the very request the detail started.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The detail reacts to the picked file by starting the photo screen for a result, which
        // this second wait catches.
        await(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        MFCPhotoSelectionActivity page = Robolectric.buildActivity(MFCPhotoSelectionActivity.class, shadowOf(detail).getNextStartedActivityForResult().intent).setup().get();
        page.binding.btnStartCreate.performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // Returns before the upload ends; callers wait for the result code themselves.
        return page;
    }

    private static File file(String name, byte[] bytes) throws Exception {
        // Written into the app's cache directory; an existing file of the same name is
        // overwritten.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @Test
    public void galleryPhotoJoinsTheFaceLibraryAndFillsTheSide() throws Exception {
        UiTestSupport.login();
        // earnPoints pays for an order, so the account holds points before the photo flow starts.
        UiTestSupport.earnPoints();
        TemplateDetailActivity detail = UiTestSupport.detail("11002");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A blank 400x400 bitmap is encoded as PNG; the lossless format ignores the quality value
        // of 100.
        Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        MFCPhotoSelectionActivity page = pick(detail, file("photo.png", png.toByteArray()));
        await(() -> shadowOf(page).getResultCode() == Activity.RESULT_OK);
        // The photo screen's result intent is forwarded by hand, because Robolectric does not
        // route it to the detail.
        shadowOf(detail).receiveResult(page.getIntent(), Activity.RESULT_OK, shadowOf(page).getResultIntent());

        List<SzkjUserImgRespAPPVO> faces = UiTestSupport.call(new PublicRepository()::getFaceLibraryList);
        // Takes the last entry of the list as the new face, so the list is expected in the order
        // the faces were added.
        SzkjUserImgRespAPPVO added = faces.get(faces.size() - 1);
        assertEquals(shadowOf(page).getResultIntent().getStringExtra("face_url"), added.getUrl());
        // The detail fills the left side first: its id becomes the face's id as a string.
        await(() -> String.valueOf(added.getId()).equals(detail.getLeftFaceId()));

        // a second photo for the right side: the creation sends both faces
        detail.binding.ivFemaleAvatarBox.performClick();
        MFCPhotoSelectionActivity second = pick(detail, file("photo2.png", png.toByteArray()));
        await(() -> shadowOf(second).getResultCode() == Activity.RESULT_OK);
        shadowOf(detail).receiveResult(second.getIntent(), Activity.RESULT_OK, shadowOf(second).getResultIntent());
        // The right side fills once the second result arrives; before that, its id reads as empty.
        await(() -> !detail.getRightFaceId().isEmpty());
        // The other face is the first id in the library that differs from the first upload;
        // getAsLong throws if there is none.
        long other = UiTestSupport.<List<SzkjUserImgRespAPPVO>>call(new PublicRepository()::getFaceLibraryList).stream().mapToLong(SzkjUserImgRespAPPVO::getId).filter(id -> id != added.getId()).findFirst().getAsLong();
        detail.binding.btnStartCreate.performClick();
        // img_ids carries the left face and then the right face, each as a long.
        assertArrayEquals(new long[] {added.getId(), other}, UiTestSupport.nextStarted(detail).getLongArrayExtra("img_ids"));
    }

    @Test
    public void aLargeTurnedPhotoIsUploadedUpright() throws Exception {
        UiTestSupport.login();
        UiTestSupport.earnPoints();
        TemplateDetailActivity detail = UiTestSupport.detail("11002");
        // a camera photo stored 2400x1200 whose EXIF turns it a quarter: it shows 1200x2400
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(2400, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        File turned = file("turned.jpg", jpeg.toByteArray());
        ExifInterface exif = new ExifInterface(turned.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        // saveAttributes rewrites the file in place with the orientation tag, so the pixel data
        // stays 2400x1200.
        exif.saveAttributes();
        MFCPhotoSelectionActivity page = pick(detail, turned);
        await(() -> shadowOf(page).getResultCode() == Activity.RESULT_OK);
        Bitmap uploaded;
        // Downloads the uploaded picture from the face_url that the screen returned.
        try (java.io.InputStream in = new java.net.URL(shadowOf(page).getResultIntent().getStringExtra("face_url")).openStream()) {
            uploaded = BitmapFactory.decodeStream(in);
        }
        // Stored as 2400x1200 and turned a quarter, the photo is 1200x2400; 1000x2000 matches that
        // shape scaled by 5/6, so the upload is upright and smaller than the photo.
        assertEquals(1000, uploaded.getWidth());
        assertEquals(2000, uploaded.getHeight());
    }

    @Test
    public void thePhotoTipsShowRoundSamples() throws Exception {
        UiTestSupport.login();
        TemplateDetailActivity detail = UiTestSupport.detail("11002");
        detail.binding.ivCamera.performClick();
        ImageView sample = ShadowDialog.getLatestDialog().findViewById(R.id.ivMainPhoto);
        // The sample loads asynchronously; the wait ends once a bitmap is set.
        await(() -> sample.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) sample.getDrawable()).getBitmap();
        assertEquals(0, Color.alpha(shown.getPixel(0, 0))); // the corner lies outside the circle
        // The centre has some opacity, so the sample is not blank.
        assertTrue(Color.alpha(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)) > 0);
    }

    @Test
    public void aFileThatIsNoPictureIsRefused() throws Exception {
        UiTestSupport.login();
        UiTestSupport.earnPoints();
        TemplateDetailActivity detail = UiTestSupport.detail("11002");
        // the detail can't read the picture's size: it refuses the file, and no photo screen opens
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        detail.binding.ivCamera.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnStartCreate).performClick();
        await(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        // The text file comes back as the gallery's answer, exactly as a picture would.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file("notes.txt", "no picture".getBytes()))));
        await(() -> ShadowDialog.getLatestDialog() instanceof ErrorDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("无法获取图片信息", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString());
        // Nothing else was started for a result, so the photo screen never opened.
        assertNull(shadowOf(detail).peekNextStartedActivityForResult());
    }
}
