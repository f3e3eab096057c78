/*
 * Covers WWAImageToVideoActivity opened in text mode (EXTRA_IS_IMAGE_TO_VIDEO false) and the
 * request that PublicRepository.makeFileModule builds for it. A text the server marks as sensitive
 * produces a toast. A plain text starts QWACreationProgressVestActivity with template_id 11732.
 * The second test reads the multipart request's text part and checks that it holds the typed text
 * exactly.
 */
package com.zalberio.nfghddfg.vest.weibao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QWACreationProgressVestActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.WWAImageToVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Text to video (module 11732): a sensitive text is refused; a plain one starts the creation. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "retrofit2", qualifiers = "w411dp-h3000dp")
public class ImageToVideoTest {

    @Test
    public void sensitiveTextRefusedPlainTextCreates() throws Exception {
        WbSession.login();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WWAImageToVideoActivity.class)
                .putExtra(WWAImageToVideoActivity.EXTRA_IS_IMAGE_TO_VIDEO, false);
        WWAImageToVideoActivity page = Robolectric.buildActivity(WWAImageToVideoActivity.class, open).setup().get();
        EditText input = page.findViewById(R.id.etInput);

        input.setText("一段违禁的文字");
        page.findViewById(R.id.btnGenerate).performClick();
        // The wait is for any toast; only the prefix of its text is asserted.
        WbSession.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("文字内容包含敏感词"));

        input.setText("小猫在草地上奔跑");
        WbSession.tap(page.findViewById(R.id.btnGenerate));
        Intent progress = WbSession.next(page, QWACreationProgressVestActivity.class); // no payPop loaded: viewType 0, audit mode
        // The template id travels as a string extra.
        assertEquals("11732", progress.getStringExtra("template_id"));
    }

    /** The progress page's makeFileModule sends the typed text as typed, not as a JSON string in quotes. */
    @Test
    public void typedTextIsSentAsTyped() throws Exception {
        okio.Buffer sent = new okio.Buffer();
        ((okhttp3.MultipartBody) new PublicRepository().makeFileModule(11732, 2, "小猫说\"喵\"", WbSession.photo().getPath())
                .request().body()).part(2).body().writeTo(sent);
        assertEquals("小猫说\"喵\"", sent.readUtf8());
    }
}
