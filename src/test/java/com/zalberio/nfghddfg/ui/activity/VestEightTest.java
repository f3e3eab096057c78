package com.zalberio.nfghddfg.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.StandInTestRunner;
import com.zalberio.nfghddfg.repository.PublicRepository;
import com.zalberio.nfghddfg.ui.UiSession;
import com.zalberio.nfghddfg.ui.UiTestSupport;
import com.zalberio.nfghddfg.utils.ImagePathAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The mxj audit home lists the stand-in's categories and templates; a gallery photo and a template become a result on the page, which saves. */
@RunWith(StandInTestRunner.class)
@Config(qualifiers = "w411dp-h3000dp", application = UiTestSupport.CoreApp.class) // Retrofit answers on the main looper, as on a device
public class VestEightTest {
    @Test
    public void categoriesTemplatesAndACreationThatSaves() throws Exception {
        UiTestSupport.login();
        UiSession.device();
        VestEightActivity page = Robolectric.buildActivity(VestEightActivity.class).setup().get();
        RecyclerView[] gallery = {null};
        UiTestSupport.await(() -> (gallery[0] = page.findViewById(R.id.rv_gallery)) != null
                && gallery[0].getAdapter().getItemCount() == 2 && gallery[0].findViewHolderForAdapterPosition(0) != null);
        TabLayout tabs = page.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount()); // 写真, 古风 of the first tab

        page.findViewById(R.id.imgAdd).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo()));
        gallery[0].findViewHolderForAdapterPosition(0).itemView.performClick();
        page.findViewById(R.id.tvStartCreate).performClick();
        UiTestSupport.await(() -> { // the result is polled on the page's clock
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return page.findViewById(R.id.mainContentContainer).getVisibility() == View.GONE;
        });

        assertEquals(View.VISIBLE, page.findViewById(R.id.resultContainer).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.creatingMask).getVisibility());
        page.findViewById(R.id.btnResultSave).performClick();
        UiTestSupport.await(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The creation's text part (empty here) reaches the server as is, not as the JSON string "" in quotes. */
    @Test
    public void creationTextIsSentAsIs() throws Exception {
        okio.Buffer sent = new okio.Buffer();
        ((okhttp3.MultipartBody) new PublicRepository().makeFileModule(1, 1, "", photo().getPath())
                .request().body()).part(2).body().writeTo(sent);
        assertEquals("", sent.readUtf8());
    }

    /** Another app's content URI whose path names one of this app's own files is not taken as the photo's path. */
    @Test
    public void otherAppsUriNamingAPrivateFileIsNotThePhoto() throws Exception {
        File own = new File(RuntimeEnvironment.getApplication().getFilesDir(), "own.jpg");
        java.nio.file.Files.write(own.toPath(), new byte[] {1});
        Uri uri = Uri.parse("content://other.app" + own.getPath());
        assertNotEquals(own.getPath(), ImagePathAdapter.INSTANCE.getUnifiedImagePath(RuntimeEnvironment.getApplication(), uri));
        uri = Uri.parse("content://other.app/document/" + Uri.encode("raw:" + own.getPath()));
        assertNotEquals(own.getPath(), ImagePathAdapter.INSTANCE.getUnifiedImagePath(RuntimeEnvironment.getApplication(), uri));
    }

    static Uri photo() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }
}
