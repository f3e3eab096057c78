/*
 * Robolectric test of the watermark camera, from an album pick to a saved picture. A
 * WatermarkCameraFragment in a plain AppCompatActivity gets a 600x800 JPEG as its album result,
 * which must start WWAWatermarkPhotoEditActivity; the editor is then built from that same intent.
 * The test compares the shown bitmap before and after a style is chosen, and catches the save
 * through ShadowContentResolver by registering an output stream for the row the insert returns.
 */
package com.zalberio.nfghddfg.vest.weibao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.StandInTestRunner;
import com.zalberio.nfghddfg.vest.weibao.MagicicApplicationWeibao;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.WWAWatermarkPhotoEditActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.WatermarkCameraFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** Watermark camera: a photo picked from the album opens the edit page, which draws the chosen style and saves to the gallery. */
@RunWith(StandInTestRunner.class)
@Config(application = MagicicApplicationWeibao.class)
public class WeibaoWatermarkTest {
    @Test
    public void pickedPhotoGetsWatermarkAndIsSaved() throws Exception {
        // The picked photo is a blank 600x800 bitmap written as a JPEG into the cache dir.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        WatermarkCameraFragment camera = new WatermarkCameraFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, camera).commitNow();
        camera.requireView().findViewById(R.id.btnAlbum).performClick();
        // The album button starts an activity for result; answering it with RESULT_OK and the file
        // URI plays the user's pick.
        Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent edit = shadowOf(host).getNextStartedActivity();
        assertEquals(WWAWatermarkPhotoEditActivity.class.getName(), edit.getComponent().getClassName());

        WWAWatermarkPhotoEditActivity editor = Robolectric.buildActivity(WWAWatermarkPhotoEditActivity.class, edit).setup().visible().get();
        ImageView shown = editor.findViewById(R.id.ivPhoto);
        // Kept so it can be compared with the bitmap shown once a style is chosen.
        Bitmap plain = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        editor.findViewById(R.id.btnWatermarkContainer).performClick();
        // Runs the panel's posted work, including posts delayed up to 100 ms of looper time.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        RecyclerView styles = editor.findViewById(R.id.rvWatermarks);
        int size = android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY);
        styles.measure(size, size); // the stand-in layout leaves the grid no height beside the photo
        styles.layout(0, 0, 1080, 1080);
        // Picks the first style in the grid.
        styles.getChildAt(0).performClick();
        Bitmap marked = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertFalse(plain.sameAs(marked)); // the style is drawn onto the photo

        // the gallery: MediaStore's insert answers .../images/media/1 and that entry's bytes are kept
        ShadowContentResolver gallery = shadowOf(editor.getContentResolver());
        // Sets the id the next insert hands out, so the save lands on the row whose stream is
        // registered below.
        gallery.setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        gallery.registerOutputStream(android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        editor.findViewById(R.id.btnSaveContainer).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("照片已保存", ShadowToast.getTextOfLatestToast());
        // 0xFF is the first byte of a JPEG's start-of-image marker.
        assertEquals((byte) 0xFF, saved.toByteArray()[0]); // a JPEG
        // Reads the relative path from the first recorded insert, the gallery row the save
        // created.
        assertEquals("DCIM/WatermarkCamera", gallery.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.RELATIVE_PATH));
    }
}
