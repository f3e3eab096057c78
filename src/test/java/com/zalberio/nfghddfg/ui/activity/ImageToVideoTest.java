/*
 * Opens the generate screen in text mode and enters text that contains a sensitive word. The test
 * then taps generate and waits for a toast. It passes if the toast carries the refusal prefix and
 * no activity was started.
 */
package com.zalberio.nfghddfg.ui.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.StandInTestRunner;
import com.zalberio.nfghddfg.ui.UiSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Text-to-video: a text with the stand-in's sensitive word is refused by checkSensitiveWord and nothing starts. */
@RunWith(StandInTestRunner.class)
public class ImageToVideoTest {
    @Test
    public void sensitiveTextIsRefused() throws Exception {
        UiSession.login();
        // EXTRA_IS_IMAGE_TO_VIDEO set to false selects the text-to-video mode.
        ZAWImageToVideoActivity page = Robolectric.buildActivity(ZAWImageToVideoActivity.class,
                new Intent().putExtra(ZAWImageToVideoActivity.EXTRA_IS_IMAGE_TO_VIDEO, false)).setup().get();
        ((EditText) page.findViewById(R.id.etInput)).setText("一段违禁的文字");
        page.findViewById(R.id.btnGenerate).performClick();
        UiSession.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("文字内容包含敏感词"));
        // peekNextStartedActivity only looks at the queue of started intents without taking one
        // off it.
        assertTrue(shadowOf(page).peekNextStartedActivity() == null);
    }
}
